package com.obbetix.xyz;

import static lab.Screen.click;
import static lab.Screen.field;
import static lab.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lab.Screen;
import standin.RpServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewLabActivityTest {
    /**
     * Started fresh for each test after the process-wide state is reset, and closed in tearDown so
     * the next test can start its own.
     */
    private RpServer server;

    @Before public void setUp() throws Exception {
        server = Screen.device();
    }

    @After public void tearDown() {
        server.close();
    }

    /** What the lab page does before it calls the bridge: options for its host, then navigator.credentials.get. */
    private static String assertion(WebViewLabActivity lab, String host) throws Exception {
        // The options come straight from the API client for the given host; the ceremonyId they
        // carry must go back together with the credential.
        JSONObject options = ApiClient.request("POST", "/api/authenticate/options", new JSONObject()
                .put("rpId", host).put("trialId", "webview").put("providerLabel", "WebView lab"), null);
        AtomicReference<String> credential = new AtomicReference<>();
        CredentialManager.create(lab).getCredentialAsync(lab, new GetCredentialRequest.Builder()
                        .addCredentialOption(new GetPublicKeyCredentialOption(options.getJSONObject("publicKey").toString())).build(),
                null, lab.getMainExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse result) {
                        credential.set(((PublicKeyCredential) result.getCredential()).getAuthenticationResponseJson());
                    }
                    @Override public void onError(GetCredentialException error) {
                        // An error is stored as its text so that until() still ends; new
                        // JSONObject below then fails on that text, and the test fails instead of
                        // hanging.
                        credential.set(error.toString());
                    }
                });
        until(() -> credential.get() != null);
        return new JSONObject().put("ceremonyId", options.getString("ceremonyId"))
                .put("credential", new JSONObject(credential.get())).toString();
    }

    @Test public void opensTheRpLabPageAndBridgesItsThreeOperations() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for MainActivity's first background work to finish before the username is typed.
        until(() -> !(boolean) field(main, "busy"));
        ((EditText) field(main, "username")).setText("wendy");
        click(main, "Create account & passkey");
        until(() -> !(boolean) field(main, "busy"));
        click(main, "Open WebView lab");
        // The lab is built from the intent MainActivity actually fired, so its extras, such as the
        // RP host, come from the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebViewLabActivity lab = Robolectric.buildActivity(WebViewLabActivity.class, intent).setup().get();
        WebView web = field(lab, "web");
        assertEquals("https://webauthn-lab.example/webview/", shadowOf(web).getLastLoadedUrl());
        WebViewLabActivity.Bridge bridge = (WebViewLabActivity.Bridge) shadowOf(web).getJavascriptInterface("PasskeyLab");
        TextView status = field(lab, "statusTitle");

        // With the surface picker at its starting entry the server answers 400; the bridge hands
        // back a body carrying that status rather than throwing. The same call verifies only after
        // entry 2 is picked.
        JSONObject refused = new JSONObject(bridge.request("authenticate/verify", assertion(lab, "webauthn-lab.example")));
        assertEquals(400, refused.getInt("status"));
        assertEquals("authenticate/verify · HTTP 400", status.getText().toString());

        ((Spinner) field(lab, "surfacePicker")).setSelection(2);
        JSONObject verified = new JSONObject(bridge.request("authenticate/verify", assertion(lab, "webauthn-lab.example")));
        assertEquals("wendy", verified.getJSONObject("user").getString("username"));
        // On success the status line goes on past the HTTP code, so only its start is compared.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("authenticate/verify · HTTP 200 · "));
        assertEquals("wendy", new JSONObject(bridge.request("me", "")).getJSONObject("user").getString("username"));
        bridge.request("logout", "");
        assertTrue(status.getText().toString().startsWith("logout · HTTP 200 · "));
        // After logout the bridge's session no longer holds, so me answers 401.
        assertEquals(401, new JSONObject(bridge.request("me", "")).getInt("status"));
    }

    @Test public void refusesAHostOutsideTheLab() throws Exception {
        WebViewLabActivity lab = Robolectric.buildActivity(WebViewLabActivity.class, new Intent()
                .putExtra("webViewLabRpId", "evil.example")).setup().get();
        // The host is refused before anything is loaded, so the WebView never receives a URL.
        assertEquals("Unexpected RP host", ((TextView) field(lab, "statusTitle")).getText().toString());
        assertNull(shadowOf((WebView) field(lab, "web")).getLastLoadedUrl());
    }
}
