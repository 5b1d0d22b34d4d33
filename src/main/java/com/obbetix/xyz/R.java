package com.obbetix.xyz;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_passkey = 2131230846;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558430;
        public static int asset_statements = 2131558431;
        public static int scenario_catalog_unavailable = 2131558469;
        public static int scenario_dal_redirect = 2131558470;
        public static int scenario_note = 2131558471;
        public static int trial_summary = 2131558474;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }
}
