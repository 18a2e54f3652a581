/*
 * Sends one HTTPS request per call and decodes the response body as JSON. Public helpers pick the
 * byte limit, the headers and the expected result type. Each private overload fills its missing
 * arguments with null or false and calls the next one, so every path ends in the same connection
 * setup, status check and bounded read. Callers must be on a background thread. Non-2xx responses
 * become Failure, and the registration helpers pass an ETag out through a one-element array or in
 * through If-Match.
 */
package id.biz.satset.driver.backend;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/** HTTPS + JSON dengan batasan ukuran serta tanpa mengikuti pengalihan. */
final class JsonHttp {
    /**
     * Thrown for any status outside 200..299. status keeps the raw HTTP code so callers can branch
     * on it, and the message is either built from the code or taken from the error body.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) {
            super("Layanan belum mengonfirmasi permintaan (HTTP " + status + ").");
            this.status = status;
        }
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Accepts only a JSON object: an array, string, number or other top-level value from decode is
     * rejected with IOException even when the HTTP status was a success.
     */
    static JSONObject request(String url, String method, String body,
                              String mediaType, String token) throws Exception {
        Object response = requestValue(url, method, body, mediaType, token);
        if (!(response instanceof JSONObject)) throw new java.io.IOException("Respons JSON tidak valid.");
        return (JSONObject) response;
    }

    /**
     * Returns the first top-level value in the text, which may be a JSONObject, JSONArray, String,
     * Number, Boolean or JSONObject.NULL, so callers must check the type themselves.
     */
    static Object decode(String raw) throws Exception {
        return new JSONTokener(raw).nextValue();
    }

    /**
     * Same as request for a POST, but it allows up to 8 MiB (8 × 1,048,576 bytes) of response
     * instead of the default 1 MiB.
     */
    static JSONObject requestLargeOrderMap(String url, String body, String token) throws Exception {
        Object response = requestValueLimit(url, "POST", body, "application/json", token, 8 * 1048576);
        if (!(response instanceof JSONObject)) throw new java.io.IOException("Respons peta tidak valid.");
        return (JSONObject) response;
    }

    static Object requestValue(String url, String method, String body,
                               String mediaType, String token) throws Exception {
        return requestValueLimit(url, method, body, mediaType, token, 1048576);
    }

    /**
     * Asks the service to report an ETag and returns {"data": value, "etag": tag}. The innermost
     * overload fills the array after the response code arrives. A missing or empty tag is an
     * error, so callers always get a version they can pass to registrationConditionalPut.
     */
    static JSONObject registrationSnapshot(String url) throws Exception {
        final String[] etag = new String[1];
        Object value = requestValueLimit(
                url, "GET", null, "application/json",
                null, 3 * 1048576, null, null, null, etag
        );
        if (etag[0] == null || etag[0].isEmpty()) {
            throw new IOException("Versi data pendaftaran belum tersedia.");
        }
        return new JSONObject().put("data", value).put("etag", etag[0]);
    }

    /**
     * Sends the tag as If-Match, so the write depends on the service accepting that version. A
     * null or empty tag is refused before any connection is opened, and body must be non-null
     * because toString is called on it.
     */
    static Object registrationConditionalPut(String url, JSONObject body, String ifMatch)
            throws Exception {
        if (ifMatch == null || ifMatch.isEmpty()) {
            throw new IOException("Versi pendaftaran belum tersedia.");
        }
        return requestValueLimit(
                url, "PUT", body.toString(), "application/json",
                null, 3 * 1048576, null, null, ifMatch, null
        );
    }

    /**
     * When nullEtag is true, the If-Match header carries the literal value null_etag. Otherwise no
     * If-Match header is sent. The response limit is 3 MiB and no bearer token is sent.
     */
    static Object registrationRequest(
            String url, String method, String body, boolean nullEtag
    ) throws Exception {
        return requestValueLimit(
                url, method, body, "application/json",
                null, 3 * 1048576, null, null, nullEtag
        );
    }

    /**
     * Sends no bearer token but adds the package and certificate headers; both are set together
     * whenever androidPackage is non-null.
     */
    static JSONObject authRequest(
            String url, String body, String mediaType,
            String androidPackage, String androidCert
    ) throws Exception {
        Object value = requestValueLimit(
                url, "POST", body, mediaType, null, 1048576, androidPackage, androidCert
        );
        if (!(value instanceof JSONObject)) throw new java.io.IOException("Respons JSON tidak valid.");
        return (JSONObject) value;
    }

    private static Object requestValueLimit(String url, String method, String body,
                                            String mediaType, String token, int maxBytes) throws Exception {
        return requestValueLimit(
                url, method, body, mediaType, token, maxBytes, null, null
        );
    }

    private static Object requestValueLimit(String url, String method, String body,
                                            String mediaType, String token, int maxBytes,
                                            String androidPackage, String androidCert) throws Exception {
        return requestValueLimit(
                url, method, body, mediaType, token, maxBytes, androidPackage, androidCert, false
        );
    }

    private static Object requestValueLimit(String url, String method, String body,
                                            String mediaType, String token, int maxBytes,
                                            String androidPackage, String androidCert,
                                            boolean nullEtag) throws Exception {
        return requestValueLimit(
                url, method, body, mediaType, token, maxBytes, androidPackage, androidCert,
                nullEtag ? "null_etag" : null, null
        );
    }

    private static Object requestValueLimit(String url, String method, String body,
                                            String mediaType, String token, int maxBytes,
                                            String androidPackage, String androidCert,
                                            String ifMatch, String[] outputEtag) throws Exception {
        // Blocking network I/O is refused on the main looper: a call from the UI thread throws
        // IllegalStateException before any connection is made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Gunakan thread latar belakang.");
        }
        // url must use https, because the opened connection is cast to HttpsURLConnection.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (ifMatch != null) connection.setRequestProperty("If-Match", ifMatch);
            if (outputEtag != null) connection.setRequestProperty("X-Firebase-ETag", "true");
            if (androidPackage != null) {
                connection.setRequestProperty("X-Android-Package", androidPackage);
                connection.setRequestProperty("X-Android-Cert", androidCert);
            }
            connection.setRequestProperty("User-Agent", "SatSetDriver/1.3.2 (Android)");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // With a body, fixed-length streaming sends the exact UTF-8 byte count instead of
            // buffering the whole request. The length is counted after encoding, so a two-byte
            // character such as é counts as 2.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mediaType);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            // getResponseCode sends the request and reads the status. The ETag header is captured
            // right after it, before the status check.
            int status = connection.getResponseCode();
            if (outputEtag != null) outputEtag[0] = connection.getHeaderField("ETag");
            if (status < 200 || status >= 300) {
                String serviceMessage = null;
                // Reads the error body in 1 KiB chunks and stops before a chunk would push it past
                // 8,192 bytes, so a larger error body is parsed truncated. Any read or parse
                // exception is swallowed, so the status still surfaces as Failure.
                try (InputStream error = connection.getErrorStream();
                     ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream()) {
                    if (error != null) {
                        byte[] errorBytes = new byte[1024];
                        int errorRead;
                        while ((errorRead = error.read(errorBytes)) != -1
                                && errorBuffer.size() + errorRead <= 8192) {
                            errorBuffer.write(errorBytes, 0, errorRead);
                        }
                        serviceMessage = AuthFailure.parse(errorBuffer.toString("UTF-8"));
                    }
                } catch (Exception ignored) {}
                if (serviceMessage != null) throw new Failure(status, serviceMessage);
                throw new Failure(status);
            }
            // Each 4 KiB chunk is checked against maxBytes before it is kept. For example, with
            // the 1,048,576 limit, a buffer of 1,046,000 bytes plus a 4,096-byte read is rejected.
            // Interrupting the calling thread also stops the read with IOException.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new java.io.IOException("Permintaan dibatalkan.");
                    }
                    if (buffer.size() + read > maxBytes) throw new java.io.IOException("Respons terlalu besar.");
                    buffer.write(chunk, 0, read);
                }
                return decode(buffer.toString("UTF-8"));
            }
        } finally {
            // disconnect runs after success, after Failure and after any other exception.
            connection.disconnect();
        }
    }
}
