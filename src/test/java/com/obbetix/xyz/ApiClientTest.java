package com.obbetix.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lab.Screen;
import standin.RpServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private RpServer server;

    @Before public void setUp() throws Exception {
        server = Screen.device();
    }

    @After public void tearDown() {
        server.close();
    }

    @Test public void mapsRefusalsToApiExceptionsWithStatusAndRequestId() {
        ApiClient.ApiException missing = assertThrows(ApiClient.ApiException.class,
                () -> ApiClient.request("GET", "/api/nothing", null, null));
        assertEquals(404, missing.status);
        assertEquals("HTTP 404: Account or API endpoint not found.", missing.getMessage());
        assertFalse(missing.requestId.isEmpty());
        ApiClient.ApiException expired = assertThrows(ApiClient.ApiException.class,
                () -> ApiClient.request("GET", "/api/me?rpId=webauthn-lab.example", null, "stale"));
        assertEquals("HTTP 401: Session expired or authentication rejected. Sign in again.", expired.getMessage());
        ApiClient.ApiException page = assertThrows(ApiClient.ApiException.class,
                () -> ApiClient.request("GET", "/webview/", null, null));
        assertEquals(200, page.status);
        assertEquals("Expected JSON from the HTTPS API. Check the server deployment.", page.getMessage());
    }

    @Test public void keepsTheWebViewLabOnItsWhitelist() {
        for (String[] call : new String[][]{{"evil.example", "web", "me"}, {"a.b.webauthn-lab.example", "web", "me"},
                {"webauthn-lab.example", "file", "me"}, {"webauthn-lab.example", "apk", "register/verify"}})
            assertThrows(IllegalArgumentException.class, () -> ApiClient.webViewLab(call[0], call[1], call[2], null, null));
    }
}
