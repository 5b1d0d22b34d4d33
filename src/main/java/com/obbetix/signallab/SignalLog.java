/*
 * Appends evidence rows as JSON lines to a file in the app's private files directory and streams
 * that file out for export. Each row from append carries a schema tag, wall and monotonic time,
 * the trial id, the event, a fresh app and device snapshot from identity, and the caller's data
 * after sanitize drops secret-like keys. One static lock orders appends and exports across all
 * instances, so rows never interleave and export never copies a half-written row.
 */
package com.obbetix.signallab;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SignalLog {
    /**
     * One JSON object per line; this class only appends and never rewrites the file.
     */
    static final String FILENAME = "signal-trials.jsonl";

    /**
     * Static so separate SignalLog instances share one lock.
     */
    private static final Object LOCK = new Object();
    private final Context context;

    SignalLog(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Collects package, build and device details plus the SHA-256 of each APK signer as
     * colon-separated uppercase hex, for example bytes 0x0A,0xFF give "0A:FF"; missing signing
     * info throws, which makes every append fail too.
     */
    static JSONObject identity(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (packageInfo.signingInfo == null) {
            throw new IllegalStateException("App signing identity is unavailable.");
        }
        JSONArray certificates = new JSONArray();
        for (Signature signature : packageInfo.signingInfo.getApkContentsSigners()) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                // Masking widens the byte to 0-255, so -1 prints as FF.
                hex.append(String.format(Locale.ROOT, "%02X", value & 0xff));
            }
            certificates.put(hex.toString());
        }
        if (certificates.length() == 0) {
            throw new IllegalStateException("App signing certificate is unavailable.");
        }
        JSONObject data = new JSONObject()
                .put("packageName", context.getPackageName())
                .put("versionName", packageInfo.versionName)
                .put("versionCode", packageInfo.getLongVersionCode())
                .put("signingCertificateSha256", certificates)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("androidRelease", Build.VERSION.RELEASE)
                .put("deviceManufacturer", Build.MANUFACTURER)
                .put("deviceModel", Build.MODEL)
                .put("credentialsLibraryVersion", "1.6.0");
        try {
            // NameNotFoundException covers a package that is absent or not visible to this app.
            PackageInfo gms = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            data.put("googlePlayServicesVersion", gms.versionName)
                    .put("googlePlayServicesVersionCode", gms.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException ignored) {
            data.put("googlePlayServicesVersion", "not_visible_or_not_installed");
        }
        JSONObject settings = new JSONObject();
        // A null setting value makes JSONObject.put leave that key out.
        for (String key : new String[]{"credential_service", "credential_service_primary"}) {
            try {
                settings.put(key, Settings.Secure.getString(context.getContentResolver(), key));
            } catch (RuntimeException ignored) {
                // Diagnostic only. A restricted Settings value must not block Signal.
                settings.put(key, "unavailable");
            }
        }
        data.put("credentialSettingsRaw", settings);
        return data;
    }

    /**
     * identity is recomputed for every row, and the row is serialized before taking the lock, so
     * only the file write is held under it.
     */
    void append(String trialId, String event, JSONObject data) throws Exception {
        JSONObject row = new JSONObject()
                .put("schema", "passkey-signal-trial-v1")
                .put("timestamp", Instant.now().toString())
                .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
                .put("trialId", trialId)
                .put("event", event)
                .put("app", identity(context))
                .put("data", sanitize(data));
        // The newline ends each row; org.json escapes newlines inside strings, so a row stays on
        // one line.
        byte[] bytes = (row + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (LOCK) {
            try (FileOutputStream output = new FileOutputStream(
                    new File(context.getFilesDir(), FILENAME), true)) {
                output.write(bytes);
                // sync forces the row to storage before returning, so an event logged just before
                // a crash survives, at the cost of one disk flush per row.
                output.getFD().sync();
            }
        }
    }

    /**
     * Keys are lowercased and stripped of non-alphanumerics before matching, so "X-Auth-Token"
     * becomes "xauthtoken" and is dropped, as are "Private_Key" and any key containing "cookie";
     * values of kept keys are copied unchanged into a new object, with nested objects and arrays
     * filtered recursively.
     */
    static JSONObject sanitize(JSONObject source) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String lower = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (lower.endsWith("token") || lower.contains("cookie") || lower.equals("authorization")
                    || lower.equals("privatekey") || lower.endsWith("password")) {
                continue;
            }
            Object value = source.get(key);
            if (value instanceof JSONObject) {
                value = sanitize((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = sanitizeArray((JSONArray) value);
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Array elements are never dropped; only objects nested inside them are filtered.
     */
    private static JSONArray sanitizeArray(JSONArray source) throws JSONException {
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            Object value = source.get(index);
            if (value instanceof JSONObject) {
                value = sanitize((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = sanitizeArray((JSONArray) value);
            }
            result.put(value);
        }
        return result;
    }

    /**
     * Copies the raw file in 8 KB chunks under the lock; a missing file yields empty output, the
     * stream is flushed but not closed, and the caller keeps ownership of it.
     */
    static void export(Context context, OutputStream output) throws IOException {
        synchronized (LOCK) {
            File file = new File(context.getFilesDir(), FILENAME);
            if (file.exists()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            output.flush();
        }
    }
}
