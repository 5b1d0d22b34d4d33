/*
 * Collects the installed package's name, version, signer certificate digests and device build
 * fields into one JSON object, failing instead of returning it without at least one signer digest.
 */
package com.obbetix.xyz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the tester app's declared version and signing fingerprint. */
final class AppIdentity {
    static JSONObject read(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(),
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
        android.content.pm.SigningInfo signingInfo = packageInfo.signingInfo;
        if (signingInfo == null) throw new IllegalStateException("Signing identity unavailable");
        JSONArray sha256 = new JSONArray();
        // Each current signer's certificate bytes are hashed with SHA-256 and written as 32
        // uppercase hex pairs joined by colons, 95 characters in all; item & 0xff makes a byte of
        // -1 print as FF rather than a sign-extended value.
        for (Signature signature : signingInfo.getApkContentsSigners()) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder value = new StringBuilder();
            for (byte item : digest) {
                if (value.length() > 0) value.append(':');
                value.append(String.format(Locale.ROOT, "%02X", item & 0xff));
            }
            sha256.put(value.toString());
        }
        // An empty signer list is treated like a missing signing identity.
        if (sha256.length() == 0) throw new IllegalStateException("Signing certificate unavailable");
        return new JSONObject()
                .put("packageName", context.getPackageName())
                .put("versionName", packageInfo.versionName)
                .put("versionCode", packageInfo.getLongVersionCode())
                .put("signingCertificateSha256", sha256)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("androidRelease", Build.VERSION.RELEASE)
                .put("deviceManufacturer", Build.MANUFACTURER)
                .put("deviceModel", Build.MODEL);
    }
}
