/*
 * Stand-in for the RP's HTTPS API at https://webauthn-lab.example and its subdomains: the scenario
 * catalog, passkey registration and sign-in ceremonies with real signature checks, sessions, and
 * the WebView lab page with its API. It listens on 127.0.0.1:443 with the certificate that the
 * build makes (system property rp.tls.store); the hosts file stubs/hosts maps the names here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request by path to the lab page, its origin-checked API or the main API, and turns a
 * Refusal into its status with an error body and any other exception into 400, each response
 * carrying a fresh X-Request-ID. A ceremony begins with an options call, which stores the
 * challenge under a new ceremony id. It ends with a verify call, which removes that ceremony
 * before any check, so an id serves one attempt only. Verify then compares the client data type,
 * challenge and origin, the RP ID hash and the user-present and user-verified flags, and either
 * stores the account and EC public key or checks the ECDSA signature. A successful verify issues a
 * random bearer token whose session is tied to the ceremony's RP ID, and me and logout refuse that
 * token for any other RP ID. Accounts, passkeys, ceremonies and sessions are kept only in this
 * object's maps, shared by every request.
 */
public final class RpServer implements AutoCloseable {
    private record Ceremony(String kind, String rpId, String username, String challenge, String userHandle) {}
    private record Account(String id, String username) {}
    private record Passkey(String rpId, Account account, PublicKey key) {}
    private record Session(String rpId, Account account) {}

    /** A refused request: answered with its status and {"error": message}. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String appOrigin;
    private final JSONObject catalog;
    private final Set<String> allowedRpIds = new HashSet<>();
    private final Map<String, Ceremony> ceremonies = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Passkey> passkeys = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpsServer server;

    private RpServer(String appOrigin) throws Exception {
        this.appOrigin = appOrigin;
        catalog = new JSONObject(resource("scenarios.json"));
        JSONArray scenarios = catalog.getJSONArray("scenarios");
        for (int index = 0; index < scenarios.length(); index++)
            if (scenarios.getJSONObject(index).getBoolean("available"))
                allowedRpIds.add(scenarios.getJSONObject(index).getString("rpId"));
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("rp.tls.store"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts the server; appOrigin is the android:apk-key-hash origin of the app it accepts. */
    public static RpServer start(String appOrigin) throws Exception {
        RpServer rp = new RpServer(appOrigin);
        rp.server.start();
        return rp;
    }

    @Override public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        String requestId = UUID.randomUUID().toString();
        int status = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            if (path.equals("/webview/")) {
                type = "text/html; charset=utf-8";
                body = resource("webview.html");
            } else if (path.startsWith("/webview/api/")) {
                body = webViewLab(exchange, path.substring("/webview/api/".length()), query, host).toString();
            } else {
                body = api(exchange, exchange.getRequestMethod() + " " + path, query).toString();
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = new JSONObject(Map.of("error", refusal.getMessage())).toString();
        } catch (Exception error) {
            status = 400;
            body = new JSONObject(Map.of("error", "Malformed request: " + error.getMessage())).toString();
        }
        try (exchange) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("X-Request-ID", requestId);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // The client went away; nothing is left to answer.
        }
    }

    private JSONObject api(HttpExchange exchange, String route, Map<String, String> query) throws Exception {
        switch (route) {
            case "GET /api/scenarios":
                return catalog;
            case "POST /api/register/options":
            case "POST /api/authenticate/options":
                return options(route.contains("register"), json(exchange));
            case "POST /api/register/verify":
                return verify(json(exchange), "register", appOrigin);
            case "POST /api/authenticate/verify":
                return verify(json(exchange), "authenticate", appOrigin);
            case "GET /api/me":
                return me(exchange, query.get("rpId"));
            case "POST /api/logout":
                return logout(exchange, query.get("rpId"));
            default:
                throw new Refusal(404, "No such endpoint");
        }
    }

    /** The lab page's API: the Origin must be the host asked, and the policy names the accepted origin. */
    private JSONObject webViewLab(HttpExchange exchange, String operation, Map<String, String> query, String host)
            throws Exception {
        if (!("https://" + host).equals(exchange.getRequestHeaders().getFirst("Origin")))
            throw new Refusal(403, "Origin header does not match the host");
        String policy = query.get("policy");
        String origin = "web".equals(policy) ? "https://" + host
                : "web-slash".equals(policy) ? "https://" + host + "/"
                : "apk".equals(policy) ? appOrigin : null;
        if (!"same".equals(query.get("case")) || origin == null) throw new Refusal(400, "Unknown case or policy");
        switch (operation) {
            case "authenticate/verify":
                JSONObject body = json(exchange);
                Ceremony ceremony = ceremonies.get(body.getString("ceremonyId"));
                if (ceremony != null && !ceremony.rpId().equals(host))
                    throw new Refusal(400, "Ceremony belongs to another RP ID");
                return verify(body, "authenticate", origin);
            case "me":
                return me(exchange, host);
            case "logout":
                return logout(exchange, host);
            default:
                throw new Refusal(404, "No such endpoint");
        }
    }

    private JSONObject options(boolean registration, JSONObject request) throws Exception {
        String rpId = request.getString("rpId");
        if (!allowedRpIds.contains(rpId)) throw new Refusal(403, "RP ID not allowed by this server");
        String username = request.optString("username", "");
        if (registration && username.isEmpty()) throw new Refusal(400, "Username required");
        Account account = accounts.get(rpId + "/" + username);
        if (registration && account != null) throw new Refusal(409, "Username taken");
        if (!registration && !username.isEmpty() && account == null) throw new Refusal(404, "Unknown username");
        String ceremonyId = UUID.randomUUID().toString();
        String challenge = random(32);
        JSONObject publicKey = new JSONObject().put("challenge", challenge).put("timeout", 120_000);
        if (registration) {
            String userHandle = random(16);
            ceremonies.put(ceremonyId, new Ceremony("register", rpId, username, challenge, userHandle));
            publicKey.put("rp", new JSONObject().put("id", rpId).put("name", "WebAuthn lab"))
                    .put("user", new JSONObject().put("id", userHandle).put("name", username).put("displayName", username))
                    .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                    .put("authenticatorSelection", new JSONObject().put("residentKey", "required")
                            .put("userVerification", "required"))
                    .put("attestation", "none");
        } else {
            ceremonies.put(ceremonyId, new Ceremony("authenticate", rpId, account == null ? null : username, challenge, null));
            JSONArray allow = new JSONArray();
            for (Map.Entry<String, Passkey> passkey : passkeys.entrySet())
                if (account != null && passkey.getValue().account().equals(account))
                    allow.put(new JSONObject().put("type", "public-key").put("id", passkey.getKey()));
            publicKey.put("rpId", rpId).put("userVerification", "required").put("allowCredentials", allow);
        }
        return new JSONObject().put("ceremonyId", ceremonyId).put("rpId", rpId)
                .put("trialId", request.getString("trialId")).put("publicKey", publicKey);
    }

    private JSONObject verify(JSONObject request, String kind, String expectedOrigin) throws Exception {
        Ceremony ceremony = ceremonies.remove(request.getString("ceremonyId"));
        if (ceremony == null || !ceremony.kind().equals(kind)) throw new Refusal(400, "Unknown or used ceremony");
        JSONObject credential = request.getJSONObject("credential");
        JSONObject response = credential.getJSONObject("response");
        byte[] clientDataBytes = bytes(response.getString("clientDataJSON"));
        JSONObject clientData = new JSONObject(new String(clientDataBytes, StandardCharsets.UTF_8));
        if (!clientData.getString("type").equals(kind.equals("register") ? "webauthn.create" : "webauthn.get")
                || !clientData.getString("challenge").equals(ceremony.challenge()))
            throw new Refusal(400, "Client data does not match the ceremony");
        if (!clientData.getString("origin").equals(expectedOrigin)) throw new Refusal(400, "Origin not accepted");
        byte[] authenticatorData = bytes(response.getString("authenticatorData"));
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest(ceremony.rpId().getBytes(StandardCharsets.UTF_8));
        if (authenticatorData.length < 37 || !Arrays.equals(Arrays.copyOf(authenticatorData, 32), rpIdHash)
                || (authenticatorData[32] & 0x05) != 0x05)
            throw new Refusal(400, "Authenticator data does not hold the RP ID hash with user presence and verification");
        Account account;
        if (kind.equals("register")) {
            String key = ceremony.rpId() + "/" + ceremony.username();
            if (accounts.containsKey(key)) throw new Refusal(409, "Username taken");
            account = new Account(ceremony.userHandle(), ceremony.username());
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(bytes(response.getString("publicKey"))));
            accounts.put(key, account);
            passkeys.put(credential.getString("id"), new Passkey(ceremony.rpId(), account, publicKey));
        } else {
            Passkey passkey = passkeys.get(credential.getString("id"));
            if (passkey == null || !passkey.rpId().equals(ceremony.rpId())
                    || (ceremony.username() != null && !passkey.account().username().equals(ceremony.username())))
                throw new Refusal(400, "Unknown credential for this sign-in");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(passkey.key());
            verifier.update(authenticatorData);
            verifier.update(MessageDigest.getInstance("SHA-256").digest(clientDataBytes));
            if (!verifier.verify(bytes(response.getString("signature")))) throw new Refusal(400, "Bad signature");
            account = passkey.account();
        }
        String token = random(32);
        sessions.put(token, new Session(ceremony.rpId(), account));
        return new JSONObject().put("verified", true).put("token", token).put("user", user(account));
    }

    private JSONObject me(HttpExchange exchange, String rpId) throws Refusal {
        return new JSONObject(Map.of("user", user(session(exchange, rpId).account())));
    }

    private JSONObject logout(HttpExchange exchange, String rpId) throws Refusal {
        session(exchange, rpId);
        sessions.remove(token(exchange));
        return new JSONObject(Map.of("signedOut", true));
    }

    private Session session(HttpExchange exchange, String rpId) throws Refusal {
        Session session = sessions.get(token(exchange));
        if (session == null || !session.rpId().equals(rpId)) throw new Refusal(401, "No session for this RP ID");
        return session;
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JSONObject user(Account account) {
        return new JSONObject(Map.of("id", account.id(), "username", account.username()));
    }

    private static JSONObject json(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String resource(String name) throws Exception {
        try (InputStream input = RpServer.class.getResourceAsStream(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String random(int size) {
        byte[] value = new byte[size];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] bytes(String base64Url) {
        return Base64.getUrlDecoder().decode(base64Url);
    }
}
