/*
 * Fetches map layers for the signed-in driver and ties each result to the session uid and revision
 * seen when the request started. load takes that snapshot, requests with the session token, and
 * throws away the response if the session changed in the meantime. current lets callers recheck a
 * stored Result later.
 */
package id.biz.satset.driver.backend;

import android.content.Context;

import org.json.JSONObject;

public final class MapLayerClient {
    public static final class Result {
        public final MapLayerPayload payload;
        /**
         * Private so that only current reads them, to compare against the live session.
         */
        private final String uid;
        private final long revision;

        Result(MapLayerPayload payload, String uid, long revision) {
            this.payload = payload;
            this.uid = uid;
            this.revision = revision;
        }
    }

    public static Result load(Context context, double lat, double lon,
                              boolean heat, boolean drivers) throws Exception {
        // Built first, so invalid coordinates or a request with no layer throw before any session
        // or network work.
        String query = MapLayerPayload.query(lat, lon, heat, drivers);
        DriverSession session = DriverSession.get(context);
        String uid = session.uid();
        long revision = session.revision();
        String token = session.token(uid);
        JSONObject body = JsonHttp.request("https://api.driver-backend.example/v1/driver/map-layers" + query,
            "GET", null, "application/json", token);
        // Checked after the blocking request returns, because a logout or account switch during
        // the request would make the data belong to another session.
        if (!session.matches(uid, revision)) {
            throw new IllegalStateException("Sesi berubah; data lapisan diabaikan.");
        }
        return new Result(MapLayerPayload.parse(
            body, heat, drivers, lat, lon, System.currentTimeMillis()), uid, revision);
    }

    public static boolean current(Context context, Result result) {
        // A null result or any exception from the session counts as not current.
        try { return result != null && DriverSession.get(context).matches(result.uid, result.revision); }
        catch (Exception ignored) { return false; }
    }

    private MapLayerClient() {}
}
