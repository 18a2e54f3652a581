/*
 * Builds a route snapshot, an object with a points array of {lat, lon} and optional distanceKm and
 * etaMinutes, from whichever route field an order carries for the pickup or delivery leg. Each
 * candidate path is first offered to ValhallaRouteData.parse, and a non-null result is returned as
 * is. Otherwise, or on JSONException, the candidate is read as a bare point array, an object with
 * points, a {routes:[...]} wrapper or a GeoJSON LineString. The first candidate that passes every
 * check wins, and null means none did.
 */
package id.biz.satset.driver.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FoodRoadSnapshot {
    /**
     * The delivery flag selects both the list of order paths and the order-level distance and ETA
     * fallback fields.
     */
    public static JSONObject read(JSONObject order, boolean delivery) {
        String[] paths = delivery
                ? new String[]{"deliveryRoute", "route", "routeGeometry", "routePoints", "map.route", "map.deliveryRoute"}
                : new String[]{"pickupRoute", "pickupRouteGeometry", "pickupRoutePoints", "map.pickupRoute", "smartPickupPoint653.route"};
        // The label lets any bad point abandon the current candidate and move on to the next path.
        candidates:
        for (String path : paths) {
            Object candidate = FoodOrderData.path(order, path);
            try {
                if (candidate instanceof JSONObject) {
                    JSONObject parsed = ValhallaRouteData.parse((JSONObject) candidate);
                    if (parsed != null) return parsed;
                }
            } catch (JSONException ignored) {
                // Continue with older, less structured snapshot formats below.
            }

            JSONObject source = candidate instanceof JSONObject ? (JSONObject) candidate : null;
            // Only the first routes entry is used; if it is not an object, source becomes null, no
            // points are found, and the candidate is skipped.
            if (source != null && source.optJSONArray("routes") != null) {
                source = source.optJSONArray("routes").optJSONObject(0);
            }
            JSONArray points = source == null
                    ? (candidate instanceof JSONArray ? (JSONArray) candidate : null)
                    : source.optJSONArray("points");
            // GeoJSON is taken from a nested geometry object, or from the source itself when its
            // own type is LineString; only in that case are bare coordinate pairs accepted.
            boolean geoJson = false;
            if (source != null && points == null) {
                JSONObject geometry = source.optJSONObject("geometry");
                if (geometry == null && "LineString".equals(source.optString("type"))) {
                    geometry = source;
                }
                if (geometry != null && "LineString".equals(geometry.optString("type"))) {
                    points = geometry.optJSONArray("coordinates");
                    geoJson = true;
                }
            }
            // Only bounded point lists are used; a single invalid point
            // rejects the whole candidate.
            if (points == null || points.length() < 2 || points.length() > 5_000) continue;
            try {
                JSONArray safe = new JSONArray();
                for (int index = 0; index < points.length(); index++) {
                    JSONObject point = points.optJSONObject(index);
                    JSONArray pair = points.optJSONArray(index);
                    final double lat;
                    final double lon;
                    if (point != null) {
                        lat = FoodOrderData.number(point, "lat", "latitude");
                        lon = FoodOrderData.number(point, "lon", "lng", "longitude");
                    } else if (geoJson && pair != null) {
                        // GeoJSON pairs are longitude first, so index 0 is lon and index 1 is lat;
                        // a pair with fewer than two entries rejects the candidate.
                        if (pair.length() < 2) continue candidates;
                        lon = pair.optDouble(0, Double.NaN);
                        lat = pair.optDouble(1, Double.NaN);
                    } else {
                        continue candidates;
                    }
                    // Latitude is limited to 85 degrees, and any non-finite value, including a
                    // missing field read as NaN, discards the candidate; {lat: 86, lon: 106}
                    // rejects the whole route.
                    if (!Double.isFinite(lat) || !Double.isFinite(lon)
                            || Math.abs(lat) > 85 || Math.abs(lon) > 180) continue candidates;
                    safe.put(new JSONObject().put("lat", lat).put("lon", lon));
                }
                double distance = source == null
                        ? Double.NaN : FoodOrderData.number(source, "distanceKm");
                double eta = source == null
                        ? Double.NaN : FoodOrderData.number(source, "etaMinutes");
                // Only GeoJSON sources get unit conversion: meters are divided by 1000 and seconds
                // are rounded up to whole minutes, so 1500 and 61 become 1.5 km and 2 minutes.
                if (geoJson && source != null) {
                    if (!Double.isFinite(distance)) {
                        double meters = FoodOrderData.number(source, "distance");
                        if (Double.isFinite(meters)) distance = meters / 1_000;
                    }
                    if (!Double.isFinite(eta)) {
                        double seconds = FoodOrderData.number(source, "duration", "durationSeconds");
                        if (Double.isFinite(seconds)) eta = Math.ceil(seconds / 60);
                    }
                }
                // Values still missing fall back to leg-specific fields on the order itself.
                if (!Double.isFinite(distance)) distance = FoodOrderData.number(order, delivery ? "deliveryDistanceKm" : "pickupDistanceKm", delivery ? "destinationDistanceKm" : "pickupDistance");
                if (!Double.isFinite(eta)) eta = FoodOrderData.number(order, delivery ? "deliveryEtaMinutes" : "pickupEtaMinutes", delivery ? "destinationEtaMinutes" : "pickupMinutes");
                JSONObject snapshot = new JSONObject().put("points", safe);
                // Out-of-range values are dropped rather than clamped: distance must lie within
                // 0–1000 km and ETA within 0–1440 minutes. If neither qualifies, the snapshot
                // holds only points.
                if (Double.isFinite(distance) && distance >= 0 && distance <= 1_000) {
                    snapshot.put("distanceKm", distance);
                }
                if (Double.isFinite(eta) && eta >= 0 && eta <= 1_440) {
                    snapshot.put("etaMinutes", eta);
                }
                return snapshot;
            } catch (JSONException ignored) {
                // Try the next remote snapshot location.
            }
        }
        return null;
    }

    private FoodRoadSnapshot() {
    }
}
