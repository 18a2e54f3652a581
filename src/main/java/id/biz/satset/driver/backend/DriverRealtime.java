package id.biz.satset.driver.backend;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Realtime Database Driver melalui REST, dengan token ID sesi pada URL. */
final class DriverRealtime {
    private final DriverSession session;
    private final String database;

    DriverRealtime(Context context, DriverSession session) throws Exception {
        this.session = session;
        database = session.database;
        if (!database.startsWith("https://")) throw new IllegalStateException("Konfigurasi Firebase Driver belum tersedia.");
    }

    /**
     * The registration helpers send no Authorization header, so every request carries the ID
     * token of this uid in the query, as the REST API reads it.
     */
    private String url(String uid, String path) throws Exception {
        return database + "/" + path + ".json?auth=" + URLEncoder.encode(session.token(uid), "UTF-8");
    }

    void online(String uid, boolean online) throws Exception {
        JsonHttp.requestValue(url(uid, "drivers/" + uid + "/online"), "PUT",
                String.valueOf(online), "application/json", null);
    }

    JSONObject presence(String uid, JSONObject body) throws Exception {
        return JsonHttp.request(url(uid, "driverPresence/" + uid), "PUT",
                body.toString(), "application/json", null);
    }

    void push(String uid, String tokenHash, JSONObject value) throws Exception {
        JsonHttp.requestValue(url(uid, "driverPushTokens/" + uid + "/" + tokenHash), "PUT",
                value.toString(), "application/json", null);
    }

    /**
     * Reads root/uid when body is null and replaces it otherwise. Nothing stored there gives Java
     * null.
     */
    JSONObject registration(String uid, String root, JSONObject body) throws Exception {
        Object value = JsonHttp.registrationRequest(url(uid, root + "/" + uid),
                body == null ? "GET" : "PUT", body == null ? null : body.toString(), false);
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof JSONObject)) throw new IOException("Respons JSON tidak valid.");
        return (JSONObject) value;
    }

    /**
     * A first application is written only where nothing stands (If-Match: null_etag). Otherwise
     * the stored placeholder is merged and written only over the version that was read; a record
     * changed in between is refused with 412.
     */
    void submitDriverApplication(String uid, JSONObject record) throws Exception {
        String url = url(uid, "driverApplications/" + uid);
        JSONObject snapshot = JsonHttp.registrationSnapshot(url);
        Object current = snapshot.opt("data");
        if (!(current instanceof JSONObject)) {
            JsonHttp.registrationRequest(url, "PUT", record.toString(), true);
        } else {
            JsonHttp.registrationConditionalPut(url,
                    RegistrationForm.mergePlaceholder((JSONObject) current, record),
                    snapshot.getString("etag"));
        }
    }
}
