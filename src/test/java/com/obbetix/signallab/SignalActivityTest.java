package com.obbetix.signallab;

import static lab.Screen.click;
import static lab.Screen.events;
import static lab.Screen.field;
import static lab.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import lab.Screen;

@RunWith(RobolectricTestRunner.class)
public class SignalActivityTest {
    static final String FIXTURE = "{\"schema\":\"passkey-signal-fixture-v1\",\"fixtureId\":\"fx-1\",\"generatedAt\":\"2026-12-01T10:00:00Z\","
            + "\"rpId\":\"lab.demo-rp.example\",\"userId\":\"dXNlcg\",\"name\":\"alice\",\"displayName\":\"Alice\","
            + "\"allAcceptedCredentialIds\":[\"Y3JlZC0x\",\"Y3JlZC0y\"]}";
    private ActivityController<SignalActivity> controller;
    private SignalActivity activity;

    @Before public void setUp() throws Exception {
        Screen.newProcess();
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(SignalActivity.class).setup();
        activity = controller.get();
    }

    private String status() {
        return ((TextView) field(activity, "status")).getText().toString();
    }

    private EditText input(String key) {
        return ((Map<String, EditText>) field(activity, "fields")).get(key);
    }

    private File log() {
        return new File(activity.getFilesDir(), SignalLog.FILENAME);
    }

    /** "Review and send Signal", then "Send once" in the dialog; the callback is left queued. */
    private void sendWithoutCallback() {
        click(activity, "Review and send Signal");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private void send() throws Exception {
        sendWithoutCallback();
        until(() -> !SignalController.busy());
    }

    @Test public void importsAFixtureFromTheDocumentPicker() throws Exception {
        click(activity, "Import fixture JSON");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri document = Uri.parse("content://documents/fixture.json");
        shadowOf(activity.getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream(FIXTURE.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Fixture loaded. No signal was sent.", status());
        assertEquals("lab.demo-rp.example", input("rpId").getText().toString());
        assertEquals("Y3JlZC0x", input("credentialId").getText().toString());
        assertEquals(List.of("fixture_imported"), events(log()));
    }

    @Test public void loadsAPastedFixtureRefusesAnUnexpectedFieldAndReturnsToManualInput() throws Exception {
        click(activity, "Paste fixture JSON");
        assertEquals(View.VISIBLE, ((View) field(activity, "pasteSection")).getVisibility());
        EditText paste = field(activity, "paste");
        paste.setText(FIXTURE.replace("}", ",\"token\":\"x\"}"));
        click(activity, "Load pasted fixture");
        assertTrue(status(), status().startsWith("IllegalArgumentException: Unexpected fixture field."));
        assertEquals("demo-rp.example", input("rpId").getText().toString());
        assertFalse(log().exists());
        paste.setText(FIXTURE);
        click(activity, "Load pasted fixture");
        assertEquals("alice", input("name").getText().toString());
        click(activity, "Use manual input");
        assertEquals("Manual input · no server snapshot imported", ((TextView) field(activity, "fixtureInfo")).getText().toString());
        assertEquals(null, field(activity, "fixture"));
    }

    @Test public void previewsEachSignalType() throws Exception {
        input("credentialId").setText("Y3JlZC0x");
        input("userId").setText("dXNlcg");
        input("name").setText("alice");
        input("displayName").setText("Alice");
        Spinner type = field(activity, "type");
        TextView preview = field(activity, "preview");
        String[] expected = {"{\"rpId\":\"demo-rp.example\",\"credentialId\":\"Y3JlZC0x\"}",
                "{\"rpId\":\"demo-rp.example\",\"userId\":\"dXNlcg\",\"allAcceptedCredentialIds\":[]}",
                "{\"rpId\":\"demo-rp.example\",\"userId\":\"dXNlcg\",\"name\":\"alice\",\"displayName\":\"Alice\"}"};
        for (int position = 0; position < 3; position++) {
            type.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            if (position == 1) {
                click(activity, "Preview request");
                assertTrue(status(), status().startsWith("IllegalArgumentException: Confirm the empty accepted list"));
                ((CheckBox) field(activity, "emptyList")).setChecked(true);
            }
            click(activity, "Preview request");
            JSONObject request = new JSONObject(preview.getText().toString());
            assertEquals(new String[]{"unknown", "all_accepted", "user_details"}[position], request.getString("signalType"));
            assertTrue(request.isNull("origin"));
            assertEquals(expected[position], request.getJSONObject("payload").toString());
        }
    }

    @Test public void sendsOnceAfterReviewAndHoldsBusyAndRateLimits() throws Exception {
        input("credentialId").setText("Y3JlZC0x");
        sendWithoutCallback();
        Button send = field(activity, "send");
        assertFalse(send.isEnabled());
        send.performClick();
        assertEquals("IllegalStateException: A callback is still pending.", status());
        until(() -> !SignalController.busy());
        assertTrue(status(), status().endsWith("API callback succeeded. This does not confirm delivery to a specific provider or any credential change."));
        assertEquals(List.of("signal_send_requested", "api_callback_success"), events(log()));
        for (int call = 2; call <= 10; call++) send();
        click(activity, "Review and send Signal");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IllegalStateException: Local limit: 10 Signal calls in 120 seconds. Wait before another trial.", status());
        assertEquals(10, Collections.frequency(events(log()), "signal_send_requested"));
    }

    @Test public void logsACallbackLostToAProcessRestartOnceAndResendsNothing() throws Exception {
        activity.getSharedPreferences(SignalController.PREFS, Activity.MODE_PRIVATE).edit()
                .putString("pendingTrialId", "lost").putString("lastTrialId", "lost").commit();
        Screen.newProcess();
        open();
        assertTrue(status(), status().endsWith("The process ended while a callback was pending. Outcome unknown; no request was replayed."));
        assertFalse(SignalController.busy());
        Screen.newProcess();
        open();
        assertEquals(List.of("process_restarted_with_pending_callback"), events(log()));
        assertEquals("lost", Screen.rows(log()).get(0).getString("trialId"));
    }

    @Test public void recordsAnObservationForTheLastSignal() throws Exception {
        click(activity, "Record observation for last Signal");
        assertEquals("IllegalStateException: Send a Signal before attaching an after-observation.", status());
        input("credentialId").setText("Y3JlZC0x");
        send();
        ((Spinner) field(activity, "outcome")).setSelection(2);
        input("after").setText("Passkey hidden in the provider UI");
        click(activity, "Record observation for last Signal");
        JSONObject observation = Screen.rows(log()).get(2).getJSONObject("data");
        assertEquals("hidden", observation.getString("outcome"));
        assertEquals("Passkey hidden in the provider UI", observation.getString("notes"));
        assertEquals("unknown", observation.getJSONObject("targetAtSend").getString("signalType"));
        assertFalse(observation.getBoolean("apiCallbackPending"));
    }

    @Test public void opensTheTargetRpLabAndProviderSettings() {
        input("rpId").setText("lab.demo-rp.example");
        click(activity, "Open target RP browser lab");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://lab.demo-rp.example/lab", browser.getDataString());
        click(activity, "Credential provider settings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void exportsTheSignalLogToTheChosenDocument() throws Exception {
        input("credentialId").setText("Y3JlZC0x");
        send();
        click(activity, "Export Signal log (.jsonl)");
        ByteArrayOutputStream document = Screen.exportTo(activity);
        assertEquals("Log exported. The original append-only log is retained in app storage.", status());
        assertEquals(new String(Files.readAllBytes(log().toPath())), document.toString());
    }

    @Test public void keepsTheDraftAndImportedFixtureAcrossARestart() {
        click(activity, "Paste fixture JSON");
        ((EditText) field(activity, "paste")).setText(FIXTURE);
        click(activity, "Load pasted fixture");
        input("trust").setText("Only the target provider enabled");
        ((Spinner) field(activity, "type")).setSelection(2);
        controller.pause().stop().destroy();
        open();
        assertEquals("Only the target provider enabled", input("trust").getText().toString());
        assertEquals("lab.demo-rp.example", input("rpId").getText().toString());
        assertEquals(2, ((Spinner) field(activity, "type")).getSelectedItemPosition());
        assertTrue(((TextView) field(activity, "fixtureInfo")).getText().toString().startsWith("Fixture fx-1\n"));
    }
}
