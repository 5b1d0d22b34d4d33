/*
 * Validates user-entered text and the JSON the server returns for passkey trials, and turns the
 * results into small records. The username, RP ID and note checks trim their input and throw
 * IllegalArgumentException with a message meant for the user. The catalog, options and session
 * parsers throw JSONException and share requiredString for string fields. The catalog parser turns
 * an RP ID rejection into a JSONException. options must be given the RP ID and trial ID already
 * chosen for the trial, because it rejects a response that names any other.
 */
package com.obbetix.xyz;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Protocol {
    /**
     * Every accepted RP ID must equal this domain or end under it.
     */
    static final String RP_ID = "webauthn-lab.example";

    /**
     * Accepts the bare domain or one extra label in front. "a.b.webauthn-lab.example" fails
     * because the label pattern allows no dot, and uppercase fails because nothing is lowercased
     * here. Pattern.quote makes the dots in RP_ID literal.
     */
    static boolean isWebViewLabHost(String host) {
        return host != null && (RP_ID.equals(host) ||
                host.matches("[a-z0-9-]+\\." + Pattern.quote(RP_ID)));
    }

    static String normalizedUsername(String raw, boolean required) {
        // Locale.ROOT keeps case folding the same on every device locale. When required is false,
        // blank input comes back as "" unchecked. Otherwise the pattern needs one alphanumeric
        // plus 2 to 31 more characters, so "ab" fails and "a.b" passes.
        String username = raw.trim().toLowerCase(Locale.ROOT);
        if (username.isEmpty() && !required) return username;
        if (!username.matches("[a-z0-9][a-z0-9_.-]{2,31}"))
            throw new IllegalArgumentException(
                    "Use 3–32 characters: letters, numbers, dot, underscore or hyphen. Start with a letter or number.");
        return username;
    }

    /**
     * Returns the trimmed, lowercased hostname when it is RP_ID or a subdomain of it, at most 253
     * characters long. Each label must be 1 to 63 characters and start and end with a letter or
     * digit, so "-x.webauthn-lab.example" fails.
     */
    static String normalizedRpId(String raw) {
        String rpId = raw.trim().toLowerCase(Locale.ROOT);
        // The leading dot in the suffix check stops "evilwebauthn-lab.example" from passing as a
        // subdomain.
        if (rpId.length() > 253 || !(RP_ID.equals(rpId) || rpId.endsWith("." + RP_ID)))
            throw new IllegalArgumentException(
                    "Use webauthn-lab.example or one of its subdomains. The server must also allow this RP ID.");
        // The -1 limit keeps empty labels, so "a..webauthn-lab.example" or a trailing dot yields an
        // empty label that the pattern rejects.
        for (String label : rpId.split("\\.", -1))
            if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))
                throw new IllegalArgumentException("Enter an RP hostname only, without a scheme, port or path.");
        return rpId;
    }

    static String operatorNote(String raw) {
        String note = raw.trim();
        // The length limit counts UTF-16 units after trimming, and a tab or newline anywhere
        // inside the text is rejected.
        if (note.length() > 120 || note.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Provider label/version must be at most 120 characters with no control characters.");
        return note;
    }

    /**
     * Parses the server's scenario catalog, validating IDs, RP IDs, availability and the
     * optional DAL expectations of each scenario.
     */
    static java.util.List<Scenario> scenarios(JSONObject root) throws org.json.JSONException {
        JSONArray array = root.getJSONArray("scenarios");
        // A catalog of 1 to 100 entries is required; an empty or larger one fails before any entry
        // is read.
        if (array.length() == 0 || array.length() > 100)
            throw new JSONException("Invalid scenario catalog");
        java.util.List<Scenario> scenarios = new java.util.ArrayList<>();
        java.util.Set<String> seenIds = new java.util.HashSet<>();
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject item = array.getJSONObject(index);
            String id = requiredString(item, "id");
            // Set.add returns false for an ID already seen, so a repeated ID rejects the whole
            // catalog, not just the second entry.
            if (!seenIds.add(id)) throw new JSONException("Duplicate scenario ID");
            String rpId;
            try {
                rpId = normalizedRpId(requiredString(item, "rpId"));
            } catch (IllegalArgumentException error) {
                // Rethrown so callers handle one exception type for any bad catalog.
                throw new JSONException("Unexpected scenario RP ID");
            }
            // The instanceof check rejects a string such as "true" before getBoolean below reads
            // the field.
            if (!(item.opt("available") instanceof Boolean))
                throw new JSONException("Missing scenario availability");
            // Null means the field was absent, which is kept distinct from an empty list for a
            // present but empty array.
            java.util.List<String> expectedDalRelations = null;
            if (item.has("expectedDalRelations")) {
                JSONArray relations = item.getJSONArray("expectedDalRelations");
                expectedDalRelations = new java.util.ArrayList<>();
                for (int relationIndex = 0; relationIndex < relations.length(); relationIndex += 1) {
                    Object relation = relations.get(relationIndex);
                    if (!(relation instanceof String) || ((String) relation).trim().isEmpty())
                        throw new JSONException("Invalid expected DAL relation");
                    // Relations are stored as given, untrimmed; only non-string or blank entries
                    // fail.
                    expectedDalRelations.add((String) relation);
                }
            }
            DalRedirect expectedDalRedirect = null;
            if (item.has("expectedDalRedirect")) {
                JSONObject redirect = item.getJSONObject("expectedDalRedirect");
                String scope = requiredString(redirect, "scope");
                if (!"same-origin".equals(scope) && !"cross-origin".equals(scope))
                    throw new JSONException("Invalid expected DAL redirect scope");
                // The redirect status must be 3xx, the target status any value from 100 to 599,
                // and the location only needs to be non-blank.
                expectedDalRedirect = new DalRedirect(
                        declaredStatus(redirect, "status", 300, 399),
                        scope,
                        requiredString(redirect, "location"),
                        declaredStatus(redirect, "targetStatus", 100, 599));
            }
            // The label is required; a missing note becomes "".
            scenarios.add(new Scenario(id, requiredString(item, "label"), rpId,
                    item.getBoolean("available"), item.optString("note", ""),
                    expectedDalRelations, expectedDalRedirect));
        }
        return scenarios;
    }

    /**
     * Accepts only a JSON number with an integral value inside [min, max]. For example, 302.0
     * gives 302, while 302.5 fails because 302.5 != 302. The string "302" fails the instanceof
     * test. A value too large for an int changes when cast and fails the same comparison.
     */
    private static int declaredStatus(JSONObject object, String name, int min, int max)
            throws org.json.JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new JSONException("Invalid " + name);
        Number number = (Number) value;
        int status = number.intValue();
        if (number.doubleValue() != status || status < min || status > max)
            throw new JSONException("Invalid " + name);
        return status;
    }

    /** Trial scenario from the server catalog. */
    record Scenario(String id, String label, String rpId, boolean available, String note,
                    java.util.List<String> expectedDalRelations, DalRedirect expectedDalRedirect) {
        /**
         * Builds a scenario with no DAL expectations.
         */
        Scenario(String id, String label, String rpId, boolean available, String note) {
            this(id, label, rpId, available, note, null, null);
        }

        Scenario {
            // The relations are copied into an unmodifiable list, so later changes to the caller's
            // list never reach the record; null stays null.
            expectedDalRelations = expectedDalRelations == null
                    ? null : java.util.Collections.unmodifiableList(new java.util.ArrayList<>(expectedDalRelations));
        }

        @Override
        public String toString() {
            // The label, with a marker appended when the scenario is unavailable.
            return label + (available ? "" : " (unavailable)");
        }
    }

    /** The server-declared redirect expectation for a DAL plan. */
    record DalRedirect(int status, String scope, String location, int targetStatus) {
        /**
         * Uses the same four keys the catalog parser reads under expectedDalRedirect.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("status", status)
                    .put("scope", scope)
                    .put("location", location)
                    .put("targetStatus", targetStatus);
        }
    }

    /** Parsed server options with the trial and RP ID they belong to. */
    record Options(String ceremonyId, JSONObject publicKey, String trialId, String rpId) {}

    /** Server-issued session after successful verification. */
    record Session(String token, String userId, String username) {}

    /**
     * object.get throws when the key is missing. Non-string values and whitespace-only strings are
     * also rejected, and the value is returned untrimmed.
     */
    static String requiredString(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof String) || ((String) value).trim().isEmpty())
            throw new JSONException("Missing or invalid " + name);
        return (String) value;
    }

    static Options options(JSONObject root, boolean registration, String expectedRpId,
                           String expectedTrialId) throws JSONException {
        String ceremonyId = requiredString(root, "ceremonyId");
        String rpId = requiredString(root, "rpId");
        String trialId = requiredString(root, "trialId");
        // The comparison is exact with no normalization, so a server RP ID differing only in case
        // fails.
        if (!expectedRpId.equals(rpId) || !expectedTrialId.equals(trialId))
            throw new JSONException("Server RP ID or trial ID does not match this trial");
        JSONObject publicKey = root.getJSONObject("publicKey");
        // Only the challenge's presence is checked; it stays inside publicKey.
        requiredString(publicKey, "challenge");
        if (registration) {
            if (!expectedRpId.equals(publicKey.getJSONObject("rp").getString("id")))
                throw new JSONException("Unexpected relying party in registration options");
            JSONObject selection = publicKey.getJSONObject("authenticatorSelection");
            // optString yields "" for a missing key, so an absent setting fails just like any
            // value other than "required".
            if (!"required".equals(selection.optString("userVerification")) || !"required".equals(selection.optString("residentKey")))
                throw new JSONException("Registration must require user verification and a discoverable passkey");
        } else if (!expectedRpId.equals(publicKey.getString("rpId"))
                || !"required".equals(publicKey.optString("userVerification"))) {
            throw new JSONException("Sign-in must use the selected RP ID and require user verification");
        }
        return new Options(ceremonyId, publicKey, trialId, rpId);
    }

    /**
     * Only a JSON boolean true passes; the string "true" or an absent field fails. The token, user
     * ID and username must all be non-blank strings.
     */
    static Session verifiedSession(JSONObject response) throws JSONException {
        if (!Boolean.TRUE.equals(response.opt("verified")))
            throw new JSONException("The server did not verify this passkey");
        JSONObject user = response.getJSONObject("user");
        return new Session(requiredString(response, "token"), requiredString(user, "id"),
                requiredString(user, "username"));
    }
}
