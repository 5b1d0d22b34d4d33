/*
 * Copies a JSON object for logging while dropping keys that name secrets, at every depth,
 * including objects inside arrays.
 */
package com.obbetix.xyz;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LogSanitizer {
    static JSONObject sanitize(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Lowercasing and stripping non-alphanumerics turns "X-Auth_Token" into "xauthtoken",
            // which ends with token and is dropped, while "tokenType" becomes "tokentype" and is
            // kept.
            String normalized = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (normalized.endsWith("token") || normalized.contains("cookie") ||
                    normalized.equals("authorization") || normalized.equals("privatekey") ||
                    normalized.endsWith("password")) continue;
            result.put(key, clean(source.get(key)));
        }
        return result;
    }

    private static Object clean(Object value) throws JSONException {
        if (value instanceof JSONObject) return sanitize((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int index = 0; index < array.length(); index++) result.put(clean(array.get(index)));
            return result;
        }
        // Strings, numbers, booleans and JSON null are returned as they are.
        return value;
    }
}
