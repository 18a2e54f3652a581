/*
 * Holds the single process-wide Firebase Authentication session for the driver app. It reads the
 * API key and database URL from the bundled google-services.json, signs in through the Identity
 * Toolkit REST endpoints, and trades the stored refresh token for short-lived ID tokens at the
 * Secure Token endpoint. The uid and refresh token persist through SessionVault and are loaded
 * lazily by restore(); the ID token and its deadline live only in memory. Each request goes
 * through JsonHttp.authRequest with the package name and the signing-certificate fingerprint. The
 * revision counter rises whenever the signed-in account changes or the user logs out, so callers
 * can use matches() to tell whether their data still belongs to the current session.
 */
package id.biz.satset.driver.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sesi Firebase Driver dengan refresh token yang disimpan melalui SessionVault. */
public final class DriverSession {
    /**
     * Created once by get(); stays null if construction throws, so the next get() call retries.
     */
    private static DriverSession instance;
    private final String apiKey;
    private final String packageName;
    private final String certificate;
    private final SessionVault vault;
    /** project_info.firebase_url of the same config, for DriverRealtime. */
    final String database;
    /**
     * Volatile so revision() and matches() can read uid and revision without taking the lock.
     */
    private volatile String uid = "";
    private volatile long revision;
    /**
     * refresh is persisted in the vault, token only in memory; both are empty when no one is
     * signed in.
     */
    private String refresh = "", token = "";
    private boolean restored;
    /**
     * Expiry of token in SystemClock.elapsedRealtime() milliseconds; 0 forces a refresh.
     */
    private long deadline;

    private DriverSession(Context context) throws Exception {
        vault = new SessionVault(context);
        packageName = context.getPackageName();
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            throw new IllegalStateException("Sertifikat APK tidak tersedia.");
        }
        // Uppercase hex SHA-1 of the first signing certificate; masking with 0xff stops negative
        // bytes from sign-extending, so byte 0xAB prints as "AB" and not "FFFFFFAB".
        byte[] digest = MessageDigest.getInstance("SHA-1")
                .digest(packageInfo.signatures[0].toByteArray());
        StringBuilder certificateHex = new StringBuilder();
        for (byte value : digest) certificateHex.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        certificate = certificateHex.toString();
        String key = null, url = "";
        try (InputStream input = context.getAssets().open("config/google-services.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] block = new byte[4096];
            int read;
            while ((read = input.read(block)) != -1) {
                // Rejects a config file larger than 64 KiB before it is fully buffered.
                if (output.size() + read > 65536) throw new IllegalArgumentException("Konfigurasi terlalu besar.");
                output.write(block, 0, read);
            }
            JSONObject json = new JSONObject(output.toString("UTF-8"));
            JSONObject project = json.optJSONObject("project_info");
            if (project != null) url = project.optString("firebase_url");
            JSONArray clients = json.getJSONArray("client");
            // Takes the first api_key of the client whose package_name is the driver package; if
            // several clients match, the last one wins.
            for (int index = 0; index < clients.length(); index++) {
                JSONObject client = clients.getJSONObject(index);
                String name = client.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name");
                if ("id.biz.satset.driver".equals(name)) {
                    key = client.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                }
            }
        }
        // Without a key no request can be built, so construction fails.
        if (key == null || key.isEmpty()) throw new IllegalStateException("Konfigurasi Firebase Driver belum tersedia.");
        apiKey = key;
        // Empty when project_info or firebase_url is absent, since optString returns "" for a
        // missing key.
        database = url;
    }

    public static synchronized DriverSession get(Context context) throws Exception {
        // Uses the application context so the singleton never keeps the caller's Context.
        if (instance == null) instance = new DriverSession(context.getApplicationContext());
        return instance;
    }

    private void restore() throws Exception {
        // Reads the vault only on first use; save() and logout() also set restored, so later calls
        // never overwrite newer in-memory state with the stored copy.
        if (restored) return;
        String[] state = vault.read();
        uid = state[0];
        refresh = state[1];
        restored = true;
    }

    public synchronized String uid() throws Exception {
        restore();
        return uid;
    }

    public long revision() { return revision; }

    public boolean matches(String expectedUid, long expectedRevision) {
        // Returns false for an empty uid, so a signed-out session never matches.
        return revision == expectedRevision && !expectedUid.isEmpty()
                && expectedUid.equals(uid) && revision == expectedRevision;
    }

    synchronized String token(String expectedUid) throws Exception {
        restore();
        // Refuses unless the caller's uid equals the restored uid and a refresh token exists.
        if (expectedUid.isEmpty() || !expectedUid.equals(uid) || refresh.isEmpty()) {
            throw new IllegalStateException("Login Driver diperlukan.");
        }
        // Reuses the cached ID token until the deadline passes; otherwise it refreshes over the
        // network.
        if (!token.isEmpty() && SystemClock.elapsedRealtime() < deadline) return token;
        JSONObject body = JsonHttp.authRequest("https://securetoken.googleapis.com/v1/token?key=" +
                        URLEncoder.encode(apiKey, "UTF-8"),
                "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8"),
                "application/x-www-form-urlencoded", packageName, certificate);
        // The refreshed token must belong to the same user the caller expects.
        if (!expectedUid.equals(body.getString("user_id"))) {
            throw new IllegalStateException("Identitas sesi berubah.");
        }
        // Stores the rotated refresh token along with the new ID token.
        save(expectedUid, body.getString("id_token"), body.getString("refresh_token"), body.getLong("expires_in"));
        return token;
    }

    private void save(String sessionUid, String idToken, String refreshToken, long expires) throws Exception {
        // expires is in seconds and must be within 1..86400.
        if (sessionUid.isEmpty() || idToken.isEmpty() || refreshToken.isEmpty() ||
                expires < 1 || expires > 86_400) throw new IllegalArgumentException("Respons autentikasi tidak valid.");
        // Writes the vault first, so if the write throws, the in-memory session is left unchanged.
        vault.write(sessionUid, refreshToken);
        uid = sessionUid;
        token = idToken;
        refresh = refreshToken;
        restored = true;
        // Expires the token 60 s early: expires_in 3600 gives 3540 s, so 3,540,000 ms from now.
        // For expires 30, max(0, -30) gives 0, so the next token() call refreshes at once.
        deadline = SystemClock.elapsedRealtime() + Math.max(0, expires - 60) * 1_000L;
    }

    public synchronized void signInEmail(String email, String password) throws Exception {
        JSONObject request = new JSONObject().put("email", email).put("password", password).put("returnSecureToken", true);
        signIn("signInWithPassword", request);
    }

    public synchronized void signUpEmail(String email, String password) throws Exception {
        JSONObject request = new JSONObject().put("email", email).put("password", password).put("returnSecureToken", true);
        try {
            signIn("signUp", request);
        } catch (JsonHttp.Failure failure) {
            // If the email is already registered, it tries to sign in with the same password
            // instead. Credential errors on that attempt become EMAIL_ALREADY_USED_FOR_LOGIN; any
            // other failure is rethrown unchanged.
            if (!"EMAIL_EXISTS".equals(failure.getMessage())) throw failure;
            try {
                signInEmail(email, password);
            } catch (JsonHttp.Failure loginFailure) {
                throw loginFailure.getMessage().matches("INVALID_LOGIN_CREDENTIALS|INVALID_PASSWORD|EMAIL_NOT_FOUND")
                        ? new IllegalStateException("EMAIL_ALREADY_USED_FOR_LOGIN")
                        : loginFailure;
            }
        }
    }

    /**
     * Not synchronized because it reads only the final apiKey, packageName and certificate and
     * changes no session state.
     */
    public void resetPassword(String email) throws Exception {
        JsonHttp.authRequest("https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key=" +
                        URLEncoder.encode(apiKey, "UTF-8"),
                new JSONObject().put("requestType", "PASSWORD_RESET").put("email", email).toString(),
                "application/json", packageName, certificate);
    }

    public synchronized void sendVerificationEmail() throws Exception {
        // Needs a signed-in session; token() throws otherwise.
        String requestToken = token(uid());
        JsonHttp.authRequest("https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key=" +
                        URLEncoder.encode(apiKey, "UTF-8"),
                new JSONObject().put("requestType", "VERIFY_EMAIL").put("idToken", requestToken).toString(),
                "application/json", packageName, certificate);
    }

    public synchronized void signInGoogle(String googleToken) throws Exception {
        // Signs in through the IdP endpoint by posting the Google ID token as form data inside the
        // JSON request.
        JSONObject request = new JSONObject()
                .put("requestUri", "http://localhost")
                .put("postBody", "id_token=" + URLEncoder.encode(googleToken, "UTF-8") + "&providerId=google.com")
                .put("returnIdpCredential", true)
                .put("returnSecureToken", true);
        signIn("signInWithIdp", request);
    }

    private void signIn(String method, JSONObject request) throws Exception {
        JSONObject body = JsonHttp.authRequest("https://identitytoolkit.googleapis.com/v1/accounts:" + method + "?key=" +
                        URLEncoder.encode(apiKey, "UTF-8"),
                request.toString(), "application/json", packageName, certificate);
        String newUid = body.getString("localId");
        // A different account drops the cached token and bumps revision before save(), so the old
        // token is gone even if save() throws. A repeat sign-in of the same uid keeps the
        // revision.
        if (!newUid.equals(uid)) {
            token = "";
            deadline = 0;
            revision++;
        }
        save(newUid, body.getString("idToken"), body.getString("refreshToken"), body.getLong("expiresIn"));
    }

    public synchronized JSONObject accountProfile() throws Exception {
        String currentUid = uid();
        // Uses the first entry of users and checks that its localId is still the current uid.
        JSONObject body = JsonHttp.authRequest("https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=" +
                        URLEncoder.encode(apiKey, "UTF-8"),
                new JSONObject().put("idToken", token(currentUid)).toString(),
                "application/json", packageName, certificate)
                .getJSONArray("users").getJSONObject(0);
        if (!currentUid.equals(body.optString("localId"))) {
            throw new IllegalStateException("Identitas akun berubah.");
        }
        return body;
    }

    public synchronized void logout() throws Exception {
        vault.clear();
        uid = "";
        refresh = "";
        token = "";
        deadline = 0;
        // restored stays true so that a later restore() does not reload the cleared vault.
        restored = true;
        revision++;
    }
}
