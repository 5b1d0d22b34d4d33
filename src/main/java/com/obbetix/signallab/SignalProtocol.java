/*
 * Validates passkey Signal inputs: relying-party IDs, Base64URL identifiers, origins, free text
 * and whole imported fixtures, turning each failure into an IllegalArgumentException with a
 * user-facing message. The small checkers (rpId, decodeId, text, credentialIds) are combined by
 * fixture, which rebuilds an imported JSON object from checked values only, and by payload, which
 * assembles the JSON for one of three Signal types from separate string arguments. No method keeps
 * state; each check returns its input unchanged or throws, so the first failing field decides the
 * message.
 */
package com.obbetix.signallab;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignalProtocol {
    static final String FIXTURE_SCHEMA = "passkey-signal-fixture-v1";
    static final String USER_DETAILS = "user_details";
    static final String ALL_ACCEPTED = "all_accepted";
    static final String UNKNOWN = "unknown";
    static final int MAX_CREDENTIALS = 512;
    /**
     * 256 KiB; fixture compares it against the UTF-8 byte count, while payload compares it against
     * the character count of the accepted-ID text.
     */
    static final int MAX_IMPORT_BYTES = 256 * 1024;
    /**
     * Allowlist of top-level keys an imported fixture may carry; fixture rejects the whole import
     * on any other key instead of ignoring it.
     */
    private static final Set<String> FIXTURE_FIELDS = new HashSet<>(Arrays.asList(
            "schema", "fixtureId", "generatedAt", "rpId", "userId", "name", "displayName",
            "allAcceptedCredentialIds", "credentialId"));

    static String rpId(String value) {
        if (value == null || value.length() > 253 || !value.equals(value.toLowerCase(Locale.ROOT)) ||
                !value.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)*demo-rp\\.example")) {
            throw new IllegalArgumentException("RP ID must be demo-rp.example or a lowercase lab subdomain, without a scheme or path.");
        }
        return value;
    }

    static byte[] decodeId(String value, int maxBytes, String label) {
        // The length cap is the padded Base64 length of maxBytes, so oversized strings are refused
        // before decoding; for maxBytes 64 it is ((64 + 2) / 3) * 4 = 88 characters. The character
        // class allows only the URL-safe alphabet, so '=' padding, '+' and '/' are rejected.
        if (value == null || value.length() > ((maxBytes + 2) / 3) * 4 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException(label + " must be unpadded Base64URL.");
        }
        byte[] decoded;
        try {
            decoded = Base64.getUrlDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(label + " is not valid Base64URL.");
        }
        // Re-encoding and comparing rejects any string that decodes but is not the one canonical
        // unpadded spelling of its bytes, so two different strings never stand for the same ID.
        if (decoded.length == 0 || decoded.length > maxBytes || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
            throw new IllegalArgumentException(label + " must use canonical Base64URL and decode to 1–" + maxBytes + " bytes.");
        }
        return decoded;
    }

    static String origin(String value) {
        // Whitespace and control characters are refused before either origin form is considered.
        if (value == null || value.length() > 512 || !value.equals(value.trim()) ||
                value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Enter a canonical HTTPS origin, with no path or whitespace.");
        }
        String androidPrefix = "android:apk-key-hash:";
        // Android app origins carry a Base64URL hash: decodeId caps it at 32 bytes and the next
        // check demands exactly 32, which is 43 unpadded characters.
        if (value.startsWith(androidPrefix)) {
            if (decodeId(value.substring(androidPrefix.length()), 32, "Android origin hash").length != 32) {
                throw new IllegalArgumentException("Android origin hash must be 32 bytes.");
            }
            return value;
        }
        try {
            URI uri = new URI(value);
            String rawHost = uri.getHost();
            int port = uri.getPort();
            if (!"https".equals(uri.getScheme()) || rawHost == null || !rawHost.equals(rawHost.toLowerCase(Locale.ROOT)) ||
                    uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null ||
                    !uri.getRawPath().isEmpty() || port == 443 || port == 0 || port > 65_535 ||
                    !value.equals("https://" + rawHost + (port == -1 ? "" : ":" + port))) {
                throw new IllegalArgumentException("Origin must be canonical HTTPS with no path, query, credentials or fragment.");
            }
            return value;
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("Origin is not a valid URI.");
        }
    }

    static String text(String value, int max, String label, boolean allowEmpty) {
        if (value == null || value.length() > max || (!allowEmpty && value.isEmpty()) ||
                value.chars().anyMatch(character -> Character.isISOControl(character) && character != '\n' && character != '\t')) {
            throw new IllegalArgumentException(label + " must contain " + (allowEmpty ? "0" : "1") + "–" + max + " characters.");
        }
        return value;
    }

    private static String string(JSONObject json, String name) throws JSONException {
        // opt avoids a JSONException for a missing key, and the instanceof test also rejects JSON
        // null, numbers and nested values, so callers get a real string or an
        // IllegalArgumentException.
        Object value = json.opt(name);
        if (!(value instanceof String)) throw new IllegalArgumentException("Missing string: " + name);
        return (String) value;
    }

    static JSONArray credentialIds(JSONArray input) throws JSONException {
        // The count is checked before any element, so an oversized list fails as a whole.
        if (input.length() > MAX_CREDENTIALS) throw new IllegalArgumentException("Too many IDs; the list is rejected, never truncated.");
        JSONArray output = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < input.length(); index++) {
            Object item = input.get(index);
            if (!(item instanceof String)) throw new IllegalArgumentException("Each credential ID must be a string.");
            String id = (String) item;
            decodeId(id, 1_023, "Credential ID");
            // Because decodeId already forced canonical form, identical bytes always have
            // identical strings, so a string set detects duplicate IDs exactly.
            if (!seen.add(id)) throw new IllegalArgumentException("Accepted credential IDs must not contain duplicates.");
            // The output keeps input order; an empty input yields an empty array, which payload
            // treats specially.
            output.put(id);
        }
        return output;
    }

    static JSONObject fixture(String value) throws JSONException {
        // The limit is measured in UTF-8 bytes before parsing, so multi-byte text can be refused
        // even when its character count is lower.
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > MAX_IMPORT_BYTES) {
            throw new IllegalArgumentException("Fixture exceeds 256 KiB.");
        }
        JSONObject source = new JSONObject(value);
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            if (!FIXTURE_FIELDS.contains(keys.next())) {
                throw new IllegalArgumentException("Unexpected fixture field. Import only a Signal fixture, without tokens or server responses.");
            }
        }
        // optString gives an empty string for a missing schema, which fails this comparison like
        // any other wrong value.
        if (!FIXTURE_SCHEMA.equals(source.optString("schema"))) throw new IllegalArgumentException("Unsupported fixture schema.");
        String fixtureId = string(source, "fixtureId");
        // A letter or digit, then up to 95 letters, digits, '_', '.', ':' or '-', so 1–96
        // characters in total.
        if (!fixtureId.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,95}")) throw new IllegalArgumentException("Invalid fixture ID.");
        String generatedAt = string(source, "generatedAt");
        try {
            // The parse only validates; the original text is stored, not a reformatted instant.
            Instant.parse(generatedAt);
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("Invalid fixture timestamp.");
        }
        String userId = string(source, "userId");
        decodeId(userId, 64, "User handle");
        // The output is built from scratch, so nothing from the source is copied unchecked; the
        // put arguments are evaluated in order, so a bad rpId is reported before a bad name, and
        // getJSONArray throws a JSONException when the list is missing or not an array.
        JSONObject parsed = new JSONObject()
                .put("schema", FIXTURE_SCHEMA)
                .put("fixtureId", fixtureId)
                .put("generatedAt", generatedAt)
                .put("rpId", rpId(string(source, "rpId")))
                .put("userId", userId)
                .put("name", text(string(source, "name"), 256, "Name", true))
                .put("displayName", text(string(source, "displayName"), 256, "Display name", true))
                .put("allAcceptedCredentialIds", credentialIds(source.getJSONArray("allAcceptedCredentialIds")));
        // credentialId is optional, but when the key is present its value must be a canonical ID
        // string; JSON null is rejected by string.
        if (source.has("credentialId")) {
            String credentialId = string(source, "credentialId");
            decodeId(credentialId, 1_023, "Credential ID");
            parsed.put("credentialId", credentialId);
        }
        return parsed;
    }

    static JSONObject payload(String type, String rpId, String userId, String credentialId,
                              String allJson, String name, String displayName, boolean acknowledgeEmpty)
            throws JSONException {
        // The RP ID is checked for every type before the switch, so its error wins over any
        // type-specific one; a null type makes the string switch throw NullPointerException.
        JSONObject payload = new JSONObject().put("rpId", rpId(rpId));
        switch (type) {
            case USER_DETAILS:
                decodeId(userId, 64, "User handle");
                payload.put("userId", userId)
                        .put("name", text(name, 256, "Name", true))
                        .put("displayName", text(displayName, 256, "Display name", true));
                break;
            case ALL_ACCEPTED:
                decodeId(userId, 64, "User handle");
                // This bound counts characters of the raw JSON text before parsing; credentialIds
                // then applies the 512-entry, per-ID and duplicate checks.
                if (allJson == null || allJson.length() > MAX_IMPORT_BYTES) {
                    throw new IllegalArgumentException("Accepted IDs exceed the input limit.");
                }
                JSONArray accepted = credentialIds(new JSONArray(allJson));
                // An empty list needs explicit acknowledgement: "[]" with acknowledgeEmpty false
                // fails here, and with true it is sent as an empty array.
                if (accepted.length() == 0 && !acknowledgeEmpty) {
                    throw new IllegalArgumentException("Confirm the empty accepted list: it may hide or remove all passkeys for this user.");
                }
                payload.put("userId", userId).put("allAcceptedCredentialIds", accepted);
                break;
            case UNKNOWN:
                // This type carries only the RP ID and one credential ID; userId, names and the
                // list are ignored.
                decodeId(credentialId, 1_023, "Credential ID");
                payload.put("credentialId", credentialId);
                break;
            default:
                throw new IllegalArgumentException("Unknown Signal type.");
        }
        return payload;
    }
}
