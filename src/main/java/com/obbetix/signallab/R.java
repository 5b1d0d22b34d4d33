package com.obbetix.signallab;

public final class R {

    private R() {
    }

    public static final class style {
        public static int SignalLabTheme = 2131624125;

        private style() {
        }
    }
}
