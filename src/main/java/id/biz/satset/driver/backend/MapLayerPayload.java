/*
 * Builds the map-layer query and turns the decoded response into immutable lists of cells. parse
 * checks freshness, the driver state and each cell against count limits and a 6 km radius around
 * the requested center. It throws JSONException on the first problem instead of dropping bad
 * entries.
 */
package id.biz.satset.driver.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validasi respons lapisan peta. */
public final class MapLayerPayload {
    /**
     * One validated grid point; count is a whole number that parse has already checked against the
     * layer's bounds.
     */
    public static final class Cell {
        public final double lat;
        public final double lon;
        public final int count;
        Cell(double lat, double lon, int count) {
            this.lat = lat;
            this.lon = lon;
            this.count = count;
        }
    }

    public final List<Cell> heat;
    public final List<Cell> drivers;
    public final long asOf;
    /**
     * Set to "off" when drivers were not requested, otherwise "ready" or "gps".
     */
    public final String driverState;

    private MapLayerPayload(List<Cell> heat, List<Cell> drivers, long asOf, String driverState) {
        this.heat = Collections.unmodifiableList(heat);
        this.drivers = Collections.unmodifiableList(drivers);
        this.asOf = asOf;
        this.driverState = driverState;
    }

    /** Koordinat dibulatkan ke kisi 0,005 derajat. */
    public static String query(double lat, double lon, boolean heat, boolean drivers) {
        // Rejects latitudes beyond 85 degrees even though valid allows up to 85.0511, and rejects
        // a request with neither layer.
        if (!valid(lat, lon) || Math.abs(lat) > 85.0 || (!heat && !drivers)) {
            throw new IllegalArgumentException("Lokasi GPS atau pilihan lapisan belum tersedia.");
        }
        String layer = heat && drivers ? "both" : heat ? "heat" : "drivers";
        // Sends grid indices, not degrees: lat −6.2 gives round(−1240) = −1240, and lon 106.8167
        // gives round(21363.34) = 21363.
        long latCell = Math.round(lat / 0.005);
        long lonCell = Math.round(lon / 0.005);
        return "?layer=" + layer + "&lat=" + latCell + "&lon=" + lonCell;
    }

    /** Menolak jumlah tidak valid, koordinat non-finite atau di luar jangkauan, atau respons basi. */
    public static MapLayerPayload parse(JSONObject body, boolean includeHeat, boolean includeDrivers,
                                        double centerLat, double centerLon, long clock) throws JSONException {
        Object asOfValue = body.opt("asOf");
        if (!(asOfValue instanceof Number)) throw new JSONException("Waktu data peta tidak valid.");
        long asOf = ((Number) asOfValue).longValue();
        // asOf may be at most 60 s ahead of clock and at most 120 s behind it. With clock
        // 1,000,000 ms, asOf 880,000 passes and 879,999 is rejected.
        if (asOf <= 0L || asOf > clock + 60_000L || clock - asOf > 120_000L) {
            throw new JSONException("Data peta sudah kedaluwarsa.");
        }
        String state = includeDrivers ? body.optString("driverState") : "off";
        if (includeDrivers && !state.equals("ready") && !state.equals("gps")) {
            throw new JSONException("Status GPS server belum tersedia.");
        }
        // Heat allows up to 250 cells, each with count 2..250. Drivers allow up to 12 cells, each
        // with count 1..12, because maximum bounds both the array length and each count. A layer
        // that was not requested becomes an empty list and its field is never read.
        List<Cell> heat = includeHeat ? cells(body, "heat", 250, 2, centerLat, centerLon) : new ArrayList<Cell>();
        List<Cell> availableDrivers = includeDrivers
            ? cells(body, "drivers", 12, 1, centerLat, centerLon) : new ArrayList<Cell>();
        // The gps state must come with an empty driver list.
        if (state.equals("gps") && !availableDrivers.isEmpty()) {
            throw new JSONException("Status dan data driver tidak sesuai.");
        }
        return new MapLayerPayload(heat, availableDrivers, asOf, state);
    }

    private static List<Cell> cells(JSONObject body, String field, int maximum,
                                    int minimum, double centerLat, double centerLon) throws JSONException {
        JSONArray array = body.optJSONArray(field);
        // A missing or non-array field is rejected rather than treated as empty.
        if (array == null || array.length() > maximum) throw new JSONException("Data lapisan " + field + " tidak valid.");
        List<Cell> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value == null || !(value.opt("lat") instanceof Number) || !(value.opt("lon") instanceof Number)
                    || !(value.opt("count") instanceof Number)) {
                throw new JSONException("Sel lapisan peta tidak valid.");
            }
            double lat = ((Number) value.opt("lat")).doubleValue();
            double lon = ((Number) value.opt("lon")).doubleValue();
            double rawCount = ((Number) value.opt("count")).doubleValue();
            // rawCount must be whole, so 3.0 passes and 3.5 fails. Cells farther than 6 km from
            // the requested center are also rejected.
            if (!valid(lat, lon) || !Double.isFinite(rawCount) || rawCount != Math.rint(rawCount)
                    || rawCount < minimum || rawCount > maximum
                    || distance(centerLat, centerLon, lat, lon) > 6.0) {
                throw new JSONException("Batas lapisan peta tidak valid.");
            }
            result.add(new Cell(lat, lon, (int) rawCount));
        }
        return result;
    }

    /**
     * Double.isFinite filters out NaN and infinities before the range checks.
     */
    public static boolean valid(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
            && Math.abs(lat) <= 85.0511 && Math.abs(lon) <= 180.0;
    }

    /**
     * Haversine great-circle distance in kilometres. 0.0174… converts degrees to radians, and
     * 12742 is twice a 6371 km Earth radius.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double halfDeltaLat = (lat2 - lat1) * 0.017453292519943295 / 2.0;
        double halfDeltaLon = (lon2 - lon1) * 0.017453292519943295 / 2.0;
        double a = Math.sin(halfDeltaLat) * Math.sin(halfDeltaLat)
            + Math.cos(lat1 * 0.017453292519943295) * Math.cos(lat2 * 0.017453292519943295)
            * Math.sin(halfDeltaLon) * Math.sin(halfDeltaLon);
        // Clamping a to [0, 1] keeps rounding error from making sqrt or asin return NaN.
        return 12742.0 * Math.asin(Math.sqrt(Math.min(1.0, Math.max(0.0, a))));
    }
}
