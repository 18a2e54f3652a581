/*
 * Fetches a motor-scooter route for one order from the public Valhalla routing service and keeps
 * the result per order id in a small cache shared by the whole process. route is synchronized on
 * the class, so the cache lookup, the placeholder insert, the HTTP call and the final store all
 * run for one caller at a time. The response is read by ValhallaRouteData.parse.
 * ValhallaRouteData's origin check then runs twice, once against the start and once against the
 * end of the route.
 */
package id.biz.satset.driver.backend;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SelectedValhallaRouting {
    private static final String ENDPOINT = "https://valhalla1.openstreetmap.de/route";
    /**
     * Keyed by order id in insertion order and holding at most 16 entries; an entry whose route is
     * null marks a request that is still in flight or that failed.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>();

    static synchronized JSONObject route(String orderId, double originLat, double originLon,
            double destinationLat, double destinationLon) throws Exception {
        if (!RideOrderData.valid(originLat, originLon) || !RideOrderData.valid(destinationLat, destinationLon)) {
            throw new IllegalStateException("Koordinat tujuan belum tersedia.");
        }
        long now = SystemClock.elapsedRealtime();
        Entry cached = CACHE.get(orderId);
        // A hit needs an entry under 60 s old whose destination is within 0.0001 degrees (about 11
        // m of latitude) and whose origin is within 0.0007 degrees (about 78 m), so small driver
        // movement reuses the route but a moved destination does not.
        if (cached != null && now - cached.at < 60000L
                && Math.abs(cached.destinationLat - destinationLat) < 0.0001d
                && Math.abs(cached.destinationLon - destinationLon) < 0.0001d
                && Math.abs(cached.originLat - originLat) < 0.0007d
                && Math.abs(cached.originLon - originLon) < 0.0007d) {
            // Returns a fresh copy so callers can change the result without altering the cached
            // one.
            if (cached.route != null) return new JSONObject(cached.route.toString());
            // A recent request for the same trip is still pending or failed; don't repeat it yet.
            if (now - cached.at < 30000L) throw new IllegalStateException("Rute belum tersedia. Coba lagi sebentar.");
        }
        Entry entry = new Entry();
        entry.at = now;
        entry.originLat = originLat;
        entry.originLon = originLon;
        entry.destinationLat = destinationLat;
        entry.destinationLon = destinationLon;
        // Stored before the request, so a failure leaves a route-less entry that blocks retries
        // for 30 s; putting an existing key keeps its old position in the map.
        CACHE.put(orderId, entry);
        while (CACHE.size() > 16) CACHE.remove(CACHE.keySet().iterator().next());
        JSONObject body = new JSONObject()
                .put("locations", new JSONArray()
                        .put(new JSONObject().put("lat", originLat).put("lon", originLon))
                        .put(new JSONObject().put("lat", destinationLat).put("lon", destinationLon)))
                .put("costing", "motor_scooter")
                .put("units", "kilometers");
        JSONObject response = JsonHttp.request(ENDPOINT, "POST", body.toString(), "application/json", null);
        JSONObject route = ValhallaRouteData.parse(response);
        if (route == null) throw new JSONException("Respons Valhalla tidak berisi rute.");
        ValhallaRouteData.validateOrigin(new JSONObject().put("route", route), originLat, originLon);
        JSONArray points = route.getJSONArray("points");
        JSONObject last = points.getJSONObject(points.length() - 1);
        // The last point is wrapped twice because validateOrigin ignores routes with fewer than
        // two points; this rejects a route ending more than 2 km from the destination.
        ValhallaRouteData.validateOrigin(new JSONObject().put("route", new JSONObject()
                .put("points", new JSONArray().put(last).put(last))), destinationLat, destinationLon);
        // Reached only when every check passed; any exception above leaves the entry without a
        // route.
        entry.route = new JSONObject(route.toString());
        return route;
    }

    private static final class Entry {
        long at;
        double originLat;
        double originLon;
        double destinationLat;
        double destinationLon;
        JSONObject route;
    }

    private SelectedValhallaRouting() {}
}
