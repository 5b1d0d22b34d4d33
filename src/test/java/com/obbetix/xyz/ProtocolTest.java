package com.obbetix.xyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test public void normalizesUsernames() {
        assertEquals("alice.b", Protocol.normalizedUsername("  Alice.B ", true));
        assertEquals("", Protocol.normalizedUsername("   ", false));
        assertEquals("a".repeat(32), Protocol.normalizedUsername("a".repeat(32), true));
        for (String bad : new String[]{"", "ab", "a".repeat(33), "_abc", "al ice"})
            assertThrows(bad, IllegalArgumentException.class, () -> Protocol.normalizedUsername(bad, true));
    }

    @Test public void acceptsOnlyTheLabRpIdAndItsSubdomains() {
        assertEquals("valid.webauthn-lab.example", Protocol.normalizedRpId(" Valid.WebAuthn-Lab.example "));
        for (String bad : new String[]{"evilwebauthn-lab.example", "a..webauthn-lab.example", "-a.webauthn-lab.example",
                "https://webauthn-lab.example", "webauthn-lab.example.", "example"})
            assertThrows(bad, IllegalArgumentException.class, () -> Protocol.normalizedRpId(bad));
        assertTrue(Protocol.isWebViewLabHost("webauthn-lab.example"));
        assertTrue(Protocol.isWebViewLabHost("valid.webauthn-lab.example"));
        assertFalse(Protocol.isWebViewLabHost("a.b.webauthn-lab.example"));
        assertFalse(Protocol.isWebViewLabHost("Valid.webauthn-lab.example"));
        assertFalse(Protocol.isWebViewLabHost(null));
    }

    @Test public void boundsOperatorNotes() {
        assertEquals("Provider 1.2", Protocol.operatorNote(" Provider 1.2 "));
        assertThrows(IllegalArgumentException.class, () -> Protocol.operatorNote("x".repeat(121)));
        assertThrows(IllegalArgumentException.class, () -> Protocol.operatorNote("a\u0007b"));
    }

    private static List<Protocol.Scenario> catalog(String scenarios) throws JSONException {
        return Protocol.scenarios(new JSONObject("{\"scenarios\":[" + scenarios + "]}"));
    }

    @Test public void parsesTheScenarioCatalogAndRefusesBadEntries() throws Exception {
        List<Protocol.Scenario> parsed = catalog("{\"id\":\"a\",\"label\":\"A\",\"rpId\":\"webauthn-lab.example\",\"available\":true,"
                + "\"expectedDalRelations\":[\"x\"]},{\"id\":\"b\",\"label\":\"B\",\"rpId\":\"b.webauthn-lab.example\",\"available\":false,"
                + "\"expectedDalRedirect\":{\"status\":302,\"scope\":\"same-origin\",\"location\":\"/x\",\"targetStatus\":200}}");
        assertEquals(List.of("x"), parsed.get(0).expectedDalRelations());
        assertNull(parsed.get(0).expectedDalRedirect());
        assertEquals("", parsed.get(0).note());
        assertEquals(new Protocol.DalRedirect(302, "same-origin", "/x", 200), parsed.get(1).expectedDalRedirect());
        assertEquals("B (unavailable)", parsed.get(1).toString());
        String entry = "{\"id\":\"a\",\"label\":\"A\",\"rpId\":\"webauthn-lab.example\",\"available\":true";
        for (String bad : new String[]{"", entry + "}," + entry + "}", entry.replace("true", "\"true\"") + "}",
                entry.replace("webauthn-lab.example", "evil.example") + "}", entry + ",\"expectedDalRelations\":[\" \"]}",
                entry + ",\"expectedDalRedirect\":{\"status\":302.5,\"scope\":\"same-origin\",\"location\":\"/x\",\"targetStatus\":200}}",
                entry + ",\"expectedDalRedirect\":{\"status\":200,\"scope\":\"same-origin\",\"location\":\"/x\",\"targetStatus\":200}}",
                entry + ",\"expectedDalRedirect\":{\"status\":302,\"scope\":\"other\",\"location\":\"/x\",\"targetStatus\":200}}"})
            assertThrows(bad, JSONException.class, () -> catalog(bad));
    }

    @Test public void bindsOptionsToTheTrialAndRequiresUserVerification() throws Exception {
        JSONObject registration = new JSONObject("{\"ceremonyId\":\"c\",\"rpId\":\"webauthn-lab.example\",\"trialId\":\"t\","
                + "\"publicKey\":{\"challenge\":\"x\",\"rp\":{\"id\":\"webauthn-lab.example\"},"
                + "\"authenticatorSelection\":{\"userVerification\":\"required\",\"residentKey\":\"required\"}}}");
        assertEquals("c", Protocol.options(registration, true, "webauthn-lab.example", "t").ceremonyId());
        assertThrows(JSONException.class, () -> Protocol.options(registration, true, "webauthn-lab.example", "other"));
        registration.getJSONObject("publicKey").getJSONObject("authenticatorSelection").put("residentKey", "preferred");
        assertThrows(JSONException.class, () -> Protocol.options(registration, true, "webauthn-lab.example", "t"));
        JSONObject signIn = new JSONObject("{\"ceremonyId\":\"c\",\"rpId\":\"webauthn-lab.example\",\"trialId\":\"t\","
                + "\"publicKey\":{\"challenge\":\"x\",\"rpId\":\"webauthn-lab.example\",\"userVerification\":\"required\"}}");
        assertEquals("t", Protocol.options(signIn, false, "webauthn-lab.example", "t").trialId());
        signIn.getJSONObject("publicKey").put("rpId", "valid.webauthn-lab.example");
        assertThrows(JSONException.class, () -> Protocol.options(signIn, false, "webauthn-lab.example", "t"));
    }

    @Test public void acceptsOnlyAVerifiedSession() throws Exception {
        String answer = "{\"verified\":%s,\"token\":\"k\",\"user\":{\"id\":\"u\",\"username\":\"alice\"}}";
        assertEquals(new Protocol.Session("k", "u", "alice"), Protocol.verifiedSession(new JSONObject(String.format(answer, "true"))));
        assertThrows(JSONException.class, () -> Protocol.verifiedSession(new JSONObject(String.format(answer, "\"true\""))));
    }
}
