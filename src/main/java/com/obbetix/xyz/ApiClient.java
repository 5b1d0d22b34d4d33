/*
 * Sends JSON requests over HTTPS and turns every reply into a parsed Response or an ApiException
 * carrying status, request ID and elapsed time. The entry points only choose a URL, method and
 * optional Origin header: exchange targets the fixed base URL, request keeps just the body, and
 * webViewLab builds an allowlisted lab URL. All of them meet in the private exchange, which writes
 * the body, reads at most 1 MiB of reply, maps error statuses to user-facing messages and always
 * disconnects.
 */
package com.obbetix.xyz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    static final String BASE_URL = "https://webauthn-lab.example";

    /**
     * Extends IOException so it travels through the same throws clauses; requestId is empty when
     * the server sent no X-Request-ID header, and status is -1 when getResponseCode reported none.
     */
    static final class ApiException extends IOException {
        final int status;
        final String requestId;
        final long elapsedMs;

        ApiException(int status, String message, String requestId, long elapsedMs) {
            super(message);
            this.status = status;
            this.requestId = requestId;
            this.elapsedMs = elapsedMs;
        }
    }

    record Response(JSONObject body, String requestId, int status, long elapsedMs) {}

    static JSONObject request(String method, String path, JSONObject payload, String authorization)
            throws IOException, JSONException {
        return exchange(method, path, payload, authorization).body();
    }

    static Response exchange(String method, String path, JSONObject payload, String authorization)
            throws IOException, JSONException {
        // path is appended to BASE_URL as it is, and no Origin header is sent.
        return exchange(new URL(BASE_URL + path), method, payload, authorization, null);
    }

    static Response webViewLab(String host, String surface, String operation, JSONObject payload,
                               String authorization) throws IOException, JSONException {
        // Protocol.isWebViewLabHost gates the host; surface and operation must match the fixed
        // lists exactly.
        if (!Protocol.isWebViewLabHost(host) || !Arrays.asList("web", "web-slash", "apk").contains(surface)
                || !Arrays.asList("authenticate/verify", "me", "logout").contains(operation)) {
            throw new IllegalArgumentException("Unexpected WebView lab destination");
        }
        String origin = "https://" + host;
        return exchange(new URL(origin + "/webview/api/" + operation + "?case=same&policy=" + surface),
                payload == null ? "GET" : "POST", payload, authorization, origin);
    }

    private static Response exchange(URL url, String method, JSONObject payload, String authorization,
            String origin)
            throws IOException, JSONException {
        // Timing starts before the connection opens, so elapsedMs covers connecting, sending and
        // reading the body.
        long started = System.nanoTime();
        String requestId = "";
        int status = -1;
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx reply is not a success and ends as an
            // ApiException with the generic message.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (origin != null) connection.setRequestProperty("Origin", origin);
            if (authorization != null) connection.setRequestProperty("Authorization", "Bearer " + authorization);
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the exact UTF-8 byte count as Content-Length instead of
                // buffering or chunking.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            status = connection.getResponseCode();
            String candidate = connection.getHeaderField("X-Request-ID");
            if (candidate != null) requestId = candidate;
            boolean success = status >= 200 && status < 300;
            String body;
            // Error replies are read too, from the error stream, which can be null; readLimited
            // turns that into an empty body.
            try (InputStream input = success ? connection.getInputStream() : connection.getErrorStream()) {
                body = readLimited(input);
            }
            if (!success) {
                long elapsed = (System.nanoTime() - started) / 1_000_000L;
                String message = switch (status) {
                    case 401 -> "Session expired or authentication rejected. Sign in again.";
                    case 409 -> "That username already exists. Sign in or use a new username.";
                    case 404 -> "Account or API endpoint not found.";
                    case 429 -> "Too many requests. Please wait and try again.";
                    default -> "Server rejected the request. Check backend configuration and ceremony expiry.";
                };
                throw new ApiException(status, "HTTP " + status + ": " + message, requestId, elapsed);
            }
            long elapsed = (System.nanoTime() - started) / 1_000_000L;
            // An empty success body, such as a 204 reply, becomes an empty JSONObject without any
            // Content-Type check.
            if (body.trim().isEmpty()) return new Response(new JSONObject(), requestId, status, elapsed);
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new ApiException(status, "Expected JSON from the HTTPS API. Check the server deployment.", requestId, elapsed);
            }
            try {
                return new Response(new JSONObject(body), requestId, status, elapsed);
            } catch (JSONException exception) {
                throw new ApiException(status, "Invalid JSON returned by the HTTPS API.", requestId, elapsed);
            }
        } catch (IOException exception) {
            // ApiExceptions pass through unchanged; a failure before a status code was read
            // (connecting or sending) rethrows the original IOException, and only later read
            // failures, such as the 1 MiB limit, are wrapped with the known status.
            if (exception instanceof ApiException || status < 0) throw exception;
            throw new ApiException(status, "Could not read the API response.", requestId,
                    (System.nanoTime() - started) / 1_000_000L);
        } finally {
            // Runs on every path, including successful returns.
            connection.disconnect();
        }
    }

    private static String readLimited(InputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before writing, so a body of exactly 1,048,576 bytes is accepted and
            // one more byte fails; UTF-8 decoding happens once at the end, so characters split
            // across 8 KiB reads stay intact.
            if (output.size() + read > 1_048_576) throw new IOException("API response is too large");
            output.write(buffer, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
