/*
 * Classifies ride orders: whether one is finished, which progress stage it has reached, and
 * whether it belongs to the ride flow. Also formats money values and reads the driver's service
 * settings.
 */
package id.biz.satset.driver.backend;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public final class RideFlow {
    /**
     * Matches status against the listed finished words, ignoring case.
     */
    public static boolean completed(JSONObject order) { return order.optString("status").toUpperCase(Locale.ROOT).matches("COMPLETED|DELIVERED|DONE|FINISHED|SELESAI"); }
    /**
     * Stage numbers: 7 finished, 0 other terminal orders, 5 on trip or awaiting completion, 4
     * arrived at pickup, 2 with a driver uid or id, and 1 without one.
     */
    public static int stage(JSONObject order) {
        // Completion is checked before the terminal check so finished orders reach the last stage.
        if (completed(order)) return 7;
        if (OrderCommands.terminal(order)) return 0;
        if (order.optString("status").matches("(?i)ON_TRIP|COMPLETION_PENDING")) return 5;
        if (order.optLong("pickupArrivedAt") > 0) return 4;
        return order.optString("driverUid", order.optString("driverId")).isEmpty() ? 1 : 2; }
    public static boolean supported(JSONObject order) {
        String value = order.optString("service", order.optString("serviceType", "")).toLowerCase(Locale.ROOT);
        // && binds tighter than ||. So any order MuslimahFlow.supported accepts passes; otherwise
        // the service must be ride or bike with no muslimah marker in the three fields.
        return MuslimahFlow.supported(order)
                || (value.contains("ride") || value.equals("bike"))
                && !value.contains("muslimah")
                && !"muslimah".equals(order.optString("serviceVariant659"))
                && !order.optString("displayService659").toLowerCase(Locale.ROOT).contains("muslimah");
    }
    /**
     * Only finite, non-negative Number values are shown, with Indonesian grouping and rounded to
     * an integer, so 15000 gives "Rp 15.000". Strings, negatives and missing keys give a dash.
     */
    public static String money(JSONObject order, String key) { Object value = order.opt(key); return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) && ((Number) value).doubleValue() >= 0 ? "Rp " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(value) : "—"; }
    /**
     * Returns the first top-level key holding a finite Number, or NaN when none does.
     */
    public static double number(JSONObject source, String... paths) { for (String path : paths) { Object value = source.opt(path); if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) return ((Number) value).doubleValue(); } return Double.NaN; }
    /**
     * True only when ride is Boolean true and express, food and muslimah are each Boolean false; a
     * missing key fails.
     */
    public static boolean scoped(JSONObject settings) { JSONObject p = settings.optJSONObject("servicePreferences"); return p != null && Boolean.TRUE.equals(p.opt("ride")) && Boolean.FALSE.equals(p.opt("express")) && Boolean.FALSE.equals(p.opt("food")) && Boolean.FALSE.equals(p.opt("muslimah")); }
    private RideFlow() {}
}
