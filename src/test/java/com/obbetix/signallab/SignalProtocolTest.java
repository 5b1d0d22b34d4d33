package com.obbetix.signallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalProtocolTest {
    @Test public void acceptsOnlyCanonicalUnpaddedBase64Url() {
        assertEquals(4, SignalProtocol.decodeId("dXNlcg", 64, "User handle").length);
        for (String bad : new String[]{"dXNlcg==", "dXNlch", "a+b/", "", "A", "A".repeat(89)})
            assertThrows(bad, IllegalArgumentException.class, () -> SignalProtocol.decodeId(bad, 64, "User handle"));
    }

    @Test public void acceptsOnlyCanonicalOriginsAndLabRpIds() {
        String hash = "A".repeat(42) + "A";
        for (String good : new String[]{"https://demo-rp.example", "https://lab.demo-rp.example:8443", "android:apk-key-hash:" + hash})
            assertEquals(good, SignalProtocol.origin(good));
        for (String bad : new String[]{"http://demo-rp.example", "https://demo-rp.example:443", "https://demo-rp.example/",
                "https://Demo-rp.example", "https://u@demo-rp.example", " https://demo-rp.example", "android:apk-key-hash:" + "A".repeat(42)})
            assertThrows(bad, IllegalArgumentException.class, () -> SignalProtocol.origin(bad));
        assertEquals("a.b.demo-rp.example", SignalProtocol.rpId("a.b.demo-rp.example"));
        for (String bad : new String[]{"Demo-rp.example", "evil-demo-rp.example", "demo-rp.example.evil", "https://demo-rp.example"})
            assertThrows(bad, IllegalArgumentException.class, () -> SignalProtocol.rpId(bad));
    }

    @Test public void importsOnlyWhitelistedValidFixtures() throws Exception {
        JSONObject fixture = SignalProtocol.fixture(SignalActivityTest.FIXTURE);
        assertEquals(2, fixture.getJSONArray("allAcceptedCredentialIds").length());
        String[][] bad = {{"}", ",\"token\":\"x\"}"}, {"fixture-v1", "fixture-v2"}, {"2026-12-01T10:00:00Z", "yesterday"},
                {"\"fx-1\"", "\"-fx\""}, {"\"dXNlcg\"", "\"dXNlcg==\""}, {"\"Y3JlZC0y\"", "\"Y3JlZC0x\""}, {"\"alice\"", "1"}};
        for (String[] change : bad)
            assertThrows(change[1], IllegalArgumentException.class,
                    () -> SignalProtocol.fixture(SignalActivityTest.FIXTURE.replace(change[0], change[1])));
    }

    @Test public void validatesThePayloadOfEachType() throws Exception {
        assertEquals("{\"rpId\":\"demo-rp.example\",\"credentialId\":\"Y3JlZC0x\"}",
                SignalProtocol.payload("unknown", "demo-rp.example", null, "Y3JlZC0x", null, null, null, false).toString());
        assertEquals("{\"rpId\":\"demo-rp.example\",\"userId\":\"dXNlcg\",\"name\":\"a\\nb\",\"displayName\":\"\"}",
                SignalProtocol.payload("user_details", "demo-rp.example", "dXNlcg", null, null, "a\nb", "", false).toString());
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("user_details", "demo-rp.example", "dXNlcg", null, null, "a\u0000", "", false));
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("unknown", "demo-rp.example", "dXNlcg", null, null, null, null, false));
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("all_accepted", "demo-rp.example", "dXNlcg", null, "[]", null, null, false));
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("all_accepted", "demo-rp.example", "dXNlcg", null, "[\"Y3JlZC0x\",\"Y3JlZC0x\"]", null, null, false));
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("all_accepted", "demo-rp.example", "dXNlcg", null, "[1]", null, null, false));
        JSONArray many = new JSONArray();
        for (int index = 0; index < 513; index++) many.put("QQ");
        assertThrows(IllegalArgumentException.class, () -> SignalProtocol.credentialIds(many));
        assertThrows(IllegalArgumentException.class,
                () -> SignalProtocol.payload("delete", "demo-rp.example", null, null, null, null, null, false));
    }

    @Test public void dropsSecretKeysFromLogRows() throws Exception {
        assertEquals("{\"a\":[{\"b\":1},[{}]],\"keep\":\"token\"}", SignalLog.sanitize(new JSONObject(
                "{\"X-Auth-Token\":1,\"Private_Key\":2,\"a\":[{\"b\":1,\"sessionCookie\":3},[{\"password\":4}]],\"keep\":\"token\"}")).toString());
    }
}
