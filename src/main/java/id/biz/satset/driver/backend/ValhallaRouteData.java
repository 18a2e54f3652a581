/*
 * Turns routing responses into route objects and checks them. decode reads an encoded polyline
 * with six decimal places. parse finds a Valhalla trip, joins the decoded leg shapes and settles
 * distance and time into an object with points, distanceKm, etaMinutes, durationSeconds, source
 * and estimate. envelope unwraps a server route response and checks its order and phase. It then
 * tries parse before two other route formats read through FoodRoadSnapshot, and bounds-checks
 * whatever it accepts. validateOrigin checks that a route starts within 2 km of a given point.
 */
package id.biz.satset.driver.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValhallaRouteData {
    /**
     * Caps points both for one decoded shape and for the joined route, so large responses stay
     * bounded.
     */
    private static final int MAX_POINTS = 5000;

    public static JSONArray decode(String encoded) throws JSONException {
        // Null or input above 200000 characters is refused before any decoding.
        if (encoded == null || encoded.length() > 200000) throw new JSONException("Geometri rute terlalu besar.");
        JSONArray points = new JSONArray();
        int[] index = {0};
        long lat = 0;
        long lon = 0;
        while (index[0] < encoded.length()) {
            // Each value is a delta from the prior point, so lat and lon accumulate; dividing by
            // 1000000 gives degrees with six decimals.
            lat += signed(encoded, index);
            lon += signed(encoded, index);
            double latitude = lat / 1000000.0;
            double longitude = lon / 1000000.0;
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 85 || Math.abs(longitude) > 180 || points.length() >= MAX_POINTS) {
                throw new JSONException("Koordinat rute tidak valid.");
            }
            points.put(new JSONObject().put("lat", latitude).put("lon", longitude));
        }
        // A shape with fewer than two points cannot form a line, so it is rejected.
        if (points.length() < 2) throw new JSONException("Titik rute tidak lengkap.");
        return points;
    }

    /**
     * Each character minus 63 gives 5 data bits plus a continuation bit (32), chunks join low bits
     * first, and the lowest result bit marks a negative value; '@' is 64, value 1, no
     * continuation, odd, so it decodes to ~0 = -1, while 'A' gives 2 and decodes to 1.
     */
    private static long signed(String encoded, int[] index) throws JSONException {
        long result = 0L;
        int shift = 0;
        // The loop stops once shift passes 30, so at most seven characters form one value; a value
        // still continuing then, or a string ending mid-value, throws.
        while (index[0] < encoded.length() && shift <= 30) {
            int value = encoded.charAt(index[0]++) - 63;
            if (value < 0 || value > 63) throw new JSONException("Polyline rute tidak valid.");
            result |= (long) (value & 31) << shift;
            shift += 5;
            if (value < 32) return (result & 1L) != 0 ? ~(result >>> 1L) : (result >>> 1L);
        }
        throw new JSONException("Polyline rute terpotong.");
    }

    /**
     * Searches at most four levels (depth 0 to 3) for a trip object or an object that itself has
     * legs and summary, following only the five wrapper names below in that order.
     */
    private static JSONObject findTrip(JSONObject value, int depth) {
        if (value == null || depth > 3) return null;
        JSONObject trip = value.optJSONObject("trip");
        if (trip != null) return trip;
        if (value.has("legs") && value.has("summary")) return value;
        String[] names = {"route", "data", "result", "raw", "valhalla"};
        for (String name : names) {
            JSONObject nested = findTrip(value.optJSONObject(name), depth + 1);
            if (nested != null) return nested;
        }
        return null;
    }

    public static JSONObject parse(JSONObject response) throws JSONException {
        JSONObject trip = findTrip(response, 0);
        if (trip == null) return null;
        // A missing status counts as 0, meaning success.
        if (trip.optInt("status", 0) != 0) throw new JSONException("Valhalla tidak menemukan rute.");
        JSONArray legs = trip.optJSONArray("legs");
        if (legs == null || legs.length() == 0 || legs.length() > 32) {
            throw new JSONException("Rincian rute belum lengkap.");
        }
        JSONArray points = new JSONArray();
        double totalDistance = 0;
        double totalSeconds = 0;
        boolean sumValid = true;
        for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
            JSONObject leg = legs.optJSONObject(legIndex);
            if (leg == null) throw new JSONException("Bagian rute tidak valid.");
            JSONArray legPoints = decode(leg.optString("shape", null));
            for (int pointIndex = 0; pointIndex < legPoints.length(); pointIndex++) {
                JSONObject point = legPoints.getJSONObject(pointIndex);
                // A later leg's first point within 0.0000001 degrees of the last kept point is
                // skipped, so a shared junction appears once.
                if (legIndex > 0 && pointIndex == 0 && points.length() > 0) {
                    JSONObject prior = points.getJSONObject(points.length() - 1);
                    if (Math.abs(prior.getDouble("lat") - point.getDouble("lat")) < 0.0000001d
                            && Math.abs(prior.getDouble("lon") - point.getDouble("lon")) < 0.0000001d) {
                        continue;
                    }
                }
                if (points.length() >= MAX_POINTS) throw new JSONException("Rute terlalu panjang.");
                points.put(point);
            }
            JSONObject summary = leg.optJSONObject("summary");
            // Leg sums are only a fallback for a trip summary lacking length or time; one missing,
            // non-finite or negative leg value disables that fallback.
            double legDistance = summary == null ? Double.NaN : FoodOrderData.number(summary, "length");
            double legSeconds = summary == null ? Double.NaN : FoodOrderData.number(summary, "time");
            if (!Double.isFinite(legDistance) || legDistance < 0.0d || !Double.isFinite(legSeconds) || legSeconds < 0.0d) {
                sumValid = false;
            } else {
                totalDistance += legDistance;
                totalSeconds += legSeconds;
            }
        }
        if (points.length() < 2) throw new JSONException("Rute tidak memiliki geometri yang cukup.");
        JSONObject summary = trip.optJSONObject("summary");
        double distanceKm = summary == null ? Double.NaN : FoodOrderData.number(summary, "length");
        double seconds = summary == null ? Double.NaN : FoodOrderData.number(summary, "time");
        // When the trip summary has no usable value and the leg sums are disabled, the value stays
        // non-finite and the range check below throws.
        if (!Double.isFinite(distanceKm) && sumValid) distanceKm = totalDistance;
        if (!Double.isFinite(seconds) && sumValid) seconds = totalSeconds;
        String units = trip.optString("units", "kilometers");
        // Miles are converted to kilometres; a missing units field reads as kilometres and any
        // other unit throws.
        if ("miles".equals(units)) distanceKm *= 1.609344d;
        else if (!"kilometers".equals(units)) throw new JSONException("Satuan jarak Valhalla tidak dikenali.");
        if (!Double.isFinite(distanceKm) || distanceKm < 0.0d || distanceKm > 1000.0d
                || !Double.isFinite(seconds) || seconds < 0.0d || seconds > 86400.0d) {
            throw new JSONException("Jarak atau waktu rute tidak valid.");
        }
        return new JSONObject()
                .put("points", points)
                .put("distanceKm", distanceKm)
                .put("etaMinutes", Math.ceil(seconds / 60.0d))
                .put("durationSeconds", seconds)
                .put("source", "Valhalla")
                .put("estimate", true);
    }

    /**
     * A numeric code is checked only when present; a string body is parsed, an object body is used
     * directly, and otherwise the response itself becomes the payload and is changed in place
     * below.
     */
    public static JSONObject envelope(JSONObject response, String orderId, String phase) throws JSONException {
        Object code = response.opt("code");
        if (code instanceof Number && ((Number) code).intValue() != 200)
            throw new JSONException("Layanan rute belum mengonfirmasi permintaan.");
        Object body = response.opt("body");
        JSONObject requested = body instanceof String ? new JSONObject((String) body)
                : (body instanceof JSONObject ? (JSONObject) body : response);
        // Both the outer response and the unwrapped body must agree with the order id and phase
        // whenever they carry them.
        validateBinding(response, orderId, phase);
        validateBinding(requested, orderId, phase);
        String routeOrder = requested.optString("orderId", "");
        if (!routeOrder.isEmpty() && !orderId.equals(routeOrder))
            throw new JSONException("Rute berasal dari pesanan berbeda.");
        // Formats are tried in order: a Valhalla trip, then a body with code Ok and a routes
        // array, then a route object without points, the last two read through FoodRoadSnapshot
        // and marked as estimates.
        JSONObject parsed = parse(requested);
        if (parsed == null && "Ok".equals(requested.optString("code"))
                && requested.optJSONArray("routes") != null) {
            parsed = FoodRoadSnapshot.read(new JSONObject().put("route", requested), true);
            if (parsed != null) parsed.put("source", "Routing").put("estimate", true);
        }
        JSONObject legacy = requested.optJSONObject("route");
        if (parsed == null && legacy != null && !legacy.has("points")) {
            parsed = FoodRoadSnapshot.read(new JSONObject().put("route", legacy), true);
            if (parsed != null) {
                parsed.put("source", legacy.optString("source", "Routing")).put("estimate", true);
            }
        }
        // Bodies with contract 682 or 683 may carry a route that already has points, which is kept
        // as given but still validated; with no route at all the body is returned without
        // routeState.
        boolean structured = requested.optInt("contract") == 682 || requested.optInt("contract") == 683;
        if (parsed == null && !structured) throw new JSONException("Format rute server belum dikenali.");
        if (parsed == null && structured) parsed = legacy;
        if (parsed != null) {
            validateRoute(parsed);
            requested.put("route", parsed).put("routeState", "ready");
        }
        // A missing or empty phase takes the caller's phase, while orderId is always overwritten
        // with the requested one.
        if (!requested.has("phase") || requested.optString("phase").isEmpty()) requested.put("phase", phase);
        requested.put("orderId", orderId);
        return requested;
    }

    /**
     * Uses the haversine great-circle distance on a 6371 km earth between the first point and the
     * given coordinate and throws above 2 km; a start 0.018 degrees of latitude north is about
     * 2.0015 km away and fails. Responses without a route or with fewer than two points pass
     * unchecked.
     */
    public static void validateOrigin(JSONObject response, double origLat, double origLon) throws JSONException {
        JSONObject route = response.optJSONObject("route");
        if (route == null) return;
        JSONArray points = route.optJSONArray("points");
        if (points == null || points.length() < 2) return;
        JSONObject start = points.optJSONObject(0);
        if (start == null) throw new JSONException("Titik awal rute tidak valid.");
        double startLat = FoodOrderData.number(start, "lat", "latitude");
        double startLon = FoodOrderData.number(start, "lon", "lng", "longitude");
        double earth = 6371.0d;
        double deltaLat = Math.toRadians(startLat - origLat);
        double deltaLon = Math.toRadians(startLon - origLon);
        double chord = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
                + Math.cos(Math.toRadians(origLat)) * Math.cos(Math.toRadians(startLat))
                * Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
        double distanceKm = earth * 2 * Math.atan2(Math.sqrt(chord), Math.sqrt(Math.max(0, 1 - chord)));
        if (!Double.isFinite(distanceKm) || distanceKm > 2.0d) {
            throw new JSONException("Rute tidak sesuai posisi driver.");
        }
    }

    /**
     * A response without orderId or phase passes that comparison, and an empty caller phase skips
     * the phase check.
     */
    private static void validateBinding(JSONObject response, String orderId, String phase) throws JSONException {
        String order = response.optString("orderId", "");
        if (!order.isEmpty() && !order.equals(orderId))
            throw new JSONException("Rute berasal dari pesanan berbeda.");
        String routePhase = response.optString("phase", "");
        if (!phase.isEmpty() && !routePhase.isEmpty() && !routePhase.equals(phase))
            throw new JSONException("Fase rute sudah berubah. Muat ulang navigasi.");
    }

    /**
     * Applies bounds like those in parse, with 1440 minutes matching its 86400-second limit, to
     * routes from any source, accepting lat or latitude and lon, lng or longitude keys.
     */
    private static void validateRoute(JSONObject route) throws JSONException {
        JSONArray points = route.optJSONArray("points");
        double distanceKm = FoodOrderData.number(route, "distanceKm");
        double etaMinutes = FoodOrderData.number(route, "etaMinutes");
        if (points == null || points.length() < 2 || points.length() > MAX_POINTS
                || !Double.isFinite(distanceKm) || distanceKm < 0d || distanceKm > 1000d
                || !Double.isFinite(etaMinutes) || etaMinutes < 0d || etaMinutes > 1440d) {
            throw new JSONException("Jarak atau waktu rute tidak valid.");
        }
        for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.optJSONObject(index);
            if (point == null) throw new JSONException("Titik rute tidak valid.");
            double lat = FoodOrderData.number(point, "lat", "latitude");
            double lon = FoodOrderData.number(point, "lon", "lng", "longitude");
            if (!Double.isFinite(lat) || !Double.isFinite(lon)
                    || Math.abs(lat) > 85 || Math.abs(lon) > 180) {
                throw new JSONException("Koordinat rute tidak valid.");
            }
        }
    }

    private ValhallaRouteData() {}
}
