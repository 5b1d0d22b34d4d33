package com.obbetix.xyz;

import static lab.Screen.click;
import static lab.Screen.events;
import static lab.Screen.field;
import static lab.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbetix.signallab.SignalActivity;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lab.Screen;
import standin.RpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RpServer server;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        server = Screen.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After public void tearDown() {
        server.close();
    }

    private void settle() throws Exception {
        until(() -> !(boolean) field(activity, "busy"));
    }

    private void run(String button) throws Exception {
        click(activity, button);
        settle();
    }

    private String title() {
        return ((TextView) field(activity, "statusTitle")).getText().toString();
    }

    private String detail() {
        return ((TextView) field(activity, "statusDetail")).getText().toString();
    }

    private void type(String field, String text) {
        ((EditText) field(activity, field)).setText(text);
    }

    private void choose(String scenarioId) throws Exception {
        List<Protocol.Scenario> scenarios = field(activity, "scenarios");
        for (int index = 0; index < scenarios.size(); index++)
            if (scenarios.get(index).id().equals(scenarioId)) ((Spinner) field(activity, "scenarioPicker")).setSelection(index);
        until(() -> true);
    }

    private void register(String username) throws Exception {
        type("username", username);
        run("Create account & passkey");
    }

    @Test public void startsFromTheManifestWithThemeResourcesAndIdentity() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obbetix.xyz");
        Activity started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(R.style.AppTheme, started.getApplicationInfo().theme);
        assertEquals("RP ID: x\nUnavailable: note", started.getString(R.string.scenario_note, "RP ID: x\n", "Unavailable: ", "note"));
        String screen = text(started.getWindow().getDecorView());
        assertTrue(screen, screen.contains("com.obbetix.xyz  v1.0\nSHA-256 signing certificate\n"));
        assertTrue(screen, screen.matches("(?s).*certificate\n([0-9A-F]{2}:){31}[0-9A-F]{2}.*"));
    }

    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView text) all.append(text.getText()).append('\n');
        if (view instanceof android.view.ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) all.append(text(group.getChildAt(index)));
        return all.toString();
    }

    @Test public void loadsTheCatalogAndShowsEachScenariosNote() throws Exception {
        assertEquals("Scenario catalog ready", title());
        TextView note = field(activity, "scenarioNote");
        assertTrue(note.getText().toString(), note.getText().toString().startsWith("RP ID: webauthn-lab.example\n"));
        assertTrue(note.getText().toString().endsWith("DAL relations (expected): [handle_all_urls, get_login_creds]"));
        choose("subdomain-redirect");
        assertTrue(note.getText().toString(), note.getText().toString().endsWith(
                "\nDAL redirect (expected): HTTP 301, cross-origin, to https://webauthn-lab.example/.well-known/assetlinks.json, then HTTP 200"));
        choose("manual");
        assertEquals(View.VISIBLE, ((EditText) field(activity, "manualRp")).getVisibility());
        run("Refresh scenarios");
        assertEquals("Scenario catalog ready", title());
        assertEquals("manual", ((Protocol.Scenario) ((Spinner) field(activity, "scenarioPicker")).getSelectedItem()).id());
    }

    @Test public void createsAnAccountWithAPasskeyAndLogsEachStep() throws Exception {
        register("Alice");
        assertEquals(detail(), "Account created", title());
        assertEquals("alice", ((TextView) field(activity, "accountName")).getText().toString());
        assertEquals(View.VISIBLE, ((View) field(activity, "signedInCard")).getVisibility());
        assertEquals(List.of("trial_started", "http_started", "http_response", "request_options", "create_started",
                        "credential_response", "verify_started", "http_started", "http_response", "verified"),
                events(TrialLog.logFile(activity)));
        assertTrue(((TextView) field(activity, "trialInfo")).getText().toString().contains("RP ID: webauthn-lab.example"));
    }

    @Test public void signsInWithAUsernameAndWithAnyPasskey() throws Exception {
        register("bob");
        run("Sign out");
        type("username", "bob");
        run("Sign in with passkey");
        assertEquals(detail(), "Signed in", title());
        assertEquals("bob", ((TextView) field(activity, "accountName")).getText().toString());
        run("Sign out");
        type("username", "");
        run("Sign in with passkey");
        assertEquals(detail(), "Signed in", title());
        assertTrue(events(TrialLog.logFile(activity)).contains("get_started"));
    }

    @Test public void checksTheSessionAndSignsOut() throws Exception {
        register("carol");
        String token = ((Protocol.Session) field(activity, "session")).token();
        run("Check session");
        assertEquals("Session active", title());
        run("Sign out");
        until(() -> title().startsWith("Signed out"));
        assertEquals(detail(), "Signed out", title());
        assertEquals(View.VISIBLE, ((View) field(activity, "signedOutCard")).getVisibility());
        try {
            ApiClient.request("GET", "/api/me?rpId=webauthn-lab.example", null, token);
            throw new AssertionError("The server session outlived sign-out");
        } catch (ApiClient.ApiException error) {
            assertEquals(401, error.status);
        }
    }

    @Test public void confirmsTheProviderForTheLastTrial() throws Exception {
        run("Confirm provider for last trial");
        assertEquals("No completed trial", title());
        register("dave");
        type("providerLabel", "Stand-in provider");
        run("Confirm provider for last trial");
        assertEquals("Provider note recorded", title());
        List<String> events = events(TrialLog.logFile(activity));
        assertEquals("provider_confirmed", events.get(events.size() - 1));
    }

    @Test public void exportsTheTrialLogToTheChosenDocument() throws Exception {
        run("Export trial log (.jsonl)");
        assertEquals("No trial records", title());
        register("erin");
        run("Export trial log (.jsonl)");
        ByteArrayOutputStream document = Screen.exportTo(activity);
        settle();
        assertEquals("Export complete", title());
        assertEquals(new String(Files.readAllBytes(TrialLog.logFile(activity).toPath())), document.toString());
    }

    @Test public void opensProviderSettingsAndTheTwoLabs() throws Exception {
        run("Credential provider settings");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("Settings unavailable: " + detail(), settings);
        run("Open Signal lab");
        assertEquals(SignalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        choose("subdomain-redirect");
        type("providerLabel", "Stand-in provider");
        run("Open WebView lab");
        Intent lab = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewLabActivity.class.getName(), lab.getComponent().getClassName());
        assertEquals("valid.webauthn-lab.example", lab.getStringExtra("webViewLabRpId"));
        assertEquals("Stand-in provider", lab.getStringExtra("webViewLabProvider"));
    }

    @Test public void reportsServerRefusals() throws Exception {
        register("frank");
        run("Sign out");
        register("frank");
        assertEquals("Could not complete", title());
        assertTrue(detail(), detail().endsWith("HTTP 409: That username already exists. Sign in or use a new username."));
        type("username", "nobody");
        run("Sign in with passkey");
        assertTrue(detail(), detail().endsWith("HTTP 404: Account or API endpoint not found."));
        choose("manual");
        type("manualRp", "evil.example");
        register("grace");
        assertEquals("Cannot start trial", title());
        assertTrue(detail(), detail().startsWith("Use webauthn-lab.example or one of its subdomains."));
        type("manualRp", "other.webauthn-lab.example");
        register("grace");
        assertTrue(detail(), detail().endsWith("HTTP 403: Server rejected the request. Check backend configuration and ceremony expiry."));
        assertEquals("trial_failed", events(TrialLog.logFile(activity)).get(events(TrialLog.logFile(activity)).size() - 1));
    }

    @Test public void blocksAnUnavailableScenario() throws Exception {
        choose("unlisted");
        assertTrue(((TextView) field(activity, "scenarioNote")).getText().toString()
                .startsWith("RP ID: unlisted.webauthn-lab.example\nUnavailable: "));
        assertFalse(((Button) field(activity, "registerButton")).isEnabled());
        assertFalse(((Button) field(activity, "authenticateButton")).isEnabled());
    }

    @Test public void reportsNoSavedPasskeyForTheRp() throws Exception {
        choose("subdomain-redirect");
        run("Sign in with passkey");
        assertEquals("Could not complete", title());
        assertTrue(detail(), detail().contains("NoCredentialException")
                && detail().endsWith("No matching passkey is available. Check the username and enabled credential providers, or create a new account."));
    }
}
