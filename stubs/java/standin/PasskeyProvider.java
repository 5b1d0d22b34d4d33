/*
 * Stand-in for the passkey provider (a password manager, Play services) that Credential Manager
 * hands the app's requests to on a device. It keeps its passkeys in memory for the process: P-256
 * keys, WebAuthn JSON as Android providers return it, and answers on the executor it is given.
 */
package standin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.SignalCredentialStateRequest;
import androidx.credentials.SignalCredentialStateResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.SignalCredentialStateException;
import androidx.credentials.exceptions.publickeycredential.SignalCredentialUnknownException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PasskeyProvider implements CredentialProvider {
    private static final class Passkey {
        final String id, rpId, userHandle;
        final KeyPair keys;
        int counter;

        Passkey(String id, String rpId, String userHandle, KeyPair keys) {
            this.id = id;
            this.rpId = rpId;
            this.userHandle = userHandle;
            this.keys = keys;
        }
    }

    private static final List<Passkey> PASSKEYS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public PasskeyProvider(Context context) {}

    @Override public boolean isAvailableOnDevice() {
        return true;
    }

    @Override public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (cancellation != null && cancellation.isCanceled()) {
            executor.execute(() -> callback.onError(new CreateCredentialCancellationException("Cancelled")));
            return;
        }
        try {
            JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            String rpId = options.getJSONObject("rp").getString("id");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            Passkey passkey = new Passkey(text(id), rpId, options.getJSONObject("user").getString("id"),
                    generator.generateKeyPair());
            byte[] clientData = clientData(context, "webauthn.create", options.getString("challenge"));
            JSONObject response = new JSONObject()
                    .put("clientDataJSON", text(clientData))
                    .put("authenticatorData", text(authenticatorData(rpId, 0x45, 0)))
                    .put("publicKey", text(passkey.keys.getPublic().getEncoded()))
                    .put("publicKeyAlgorithm", -7);
            String json = credential(passkey, response).toString();
            synchronized (PASSKEYS) {
                // No excludeCredentials check is made, so registering twice for one account stores
                // a second passkey, where a WebAuthn authenticator refuses a credential on that
                // list.
                PASSKEYS.add(passkey);
            }
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
        } catch (Exception error) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException(error.toString())));
        }
    }

    @Override public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (cancellation != null && cancellation.isCanceled()) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("Cancelled")));
            return;
        }
        try {
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetPublicKeyCredentialOption publicKey)) continue;
                JSONObject options = new JSONObject(publicKey.getRequestJson());
                String rpId = options.getString("rpId");
                Set<String> allowed = new HashSet<>();
                JSONArray allowList = options.optJSONArray("allowCredentials");
                for (int index = 0; allowList != null && index < allowList.length(); index++)
                    allowed.add(allowList.getJSONObject(index).getString("id"));
                Passkey passkey = null;
                synchronized (PASSKEYS) {
                    // The newest matching passkey stands for the one a user picks in the chooser.
                    for (Passkey candidate : PASSKEYS)
                        if (candidate.rpId.equals(rpId) && (allowed.isEmpty() || allowed.contains(candidate.id)))
                            passkey = candidate;
                    if (passkey == null) break;
                    passkey.counter++;
                }
                // Signing happens with no user prompt or verification step, unlike a real
                // provider, which asks for the screen lock or a biometric first; creation likewise
                // asks nothing.
                byte[] clientData = clientData(context, "webauthn.get", options.getString("challenge"));
                byte[] authenticatorData = authenticatorData(rpId, 0x05, passkey.counter);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(passkey.keys.getPrivate());
                signer.update(authenticatorData);
                signer.update(MessageDigest.getInstance("SHA-256").digest(clientData));
                String json = credential(passkey, new JSONObject()
                        .put("clientDataJSON", text(clientData))
                        .put("authenticatorData", text(authenticatorData))
                        .put("signature", text(signer.sign()))
                        .put("userHandle", passkey.userHandle)).toString();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
                return;
            }
            executor.execute(() -> callback.onError(new NoCredentialException("No passkey for this request")));
        } catch (Exception error) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(error.toString())));
        }
    }

    @Override public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override public void onSignalCredentialState(SignalCredentialStateRequest request, Executor executor,
            CredentialManagerCallback<SignalCredentialStateResponse, SignalCredentialStateException> callback) {
        try {
            // Only checks that the request is JSON and ignores its content, so a signal to hide or
            // update a passkey changes nothing here, unlike a provider that applies it.
            new JSONObject(request.getRequestJson());
            executor.execute(() -> callback.onResult(new SignalCredentialStateResponse()));
        } catch (JSONException error) {
            executor.execute(() -> callback.onError(new SignalCredentialUnknownException("Unreadable Signal request")));
        }
    }

    private static JSONObject credential(Passkey passkey, JSONObject response) throws JSONException {
        return new JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
                .put("response", response);
    }

    /** The calling app's origin is the SHA-256 of its signing certificate. */
    private static byte[] clientData(Context context, String type, String challenge) throws Exception {
        android.content.pm.Signature certificate = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo.getApkContentsSigners()[0];
        String origin = "android:apk-key-hash:" + text(MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()));
        return new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] authenticatorData(String rpId, int flags, int counter) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
        data.write(flags);
        data.write(ByteBuffer.allocate(4).putInt(counter).array());
        return data.toByteArray();
    }

    private static String text(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
