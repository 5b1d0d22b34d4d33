/*
 * Stand-in for the device part that Robolectric does not give: the installed app's signing
 * certificate, and a device without the platform credential service, so that Credential Manager
 * hands its calls to the provider that the manifest declares (PasskeyProvider).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.robolectric.shadows.ShadowServiceManager;

public final class Device {
    /** The bytes that the device reports as the app's signing certificate. */
    private static final byte[] CERTIFICATE = "com.obbetix.xyz test signing certificate".getBytes(StandardCharsets.UTF_8);

    private Device() {}

    public static void prepare(Context context) {
        ShadowServiceManager.setServiceAvailability("credential", false);
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(CERTIFICATE)});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = info;
    }

    /** The WebAuthn origin of the app as signed on this device. */
    public static String appOrigin() throws Exception {
        return "android:apk-key-hash:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(CERTIFICATE));
    }
}
