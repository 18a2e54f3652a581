/*
 * Decides when and how the one-time notice that the driver is within 500 meters is sent. eligible
 * checks assignment and flow stage, and target chooses the coordinates to measure against.
 * validFix accepts or rejects a GPS fix, meters computes the great-circle distance and near
 * applies the 500 meter limit. message picks the text by service, and messageId gives an id that
 * is the same every time for the same booking. Nothing is stored here; callers combine the checks.
 */
package id.biz.satset.driver.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Derives the one-time near-customer notice from order state. */
public final class NearbyCustomerNotice {
    private NearbyCustomerNotice() {}

    /**
     * Returns false unless uid is non-empty, equals driverUid (or driverId when driverUid is
     * absent) and the status is not terminal. Food and Express orders both use FoodFlow's stage
     * and need stage 5. Any other order needs a supported ride flow at stage 2.
     */
    public static boolean eligible(JSONObject order, String uid) {
        if (uid == null || uid.isEmpty() || !uid.equals(order.optString("driverUid", order.optString("driverId")))
                || OrderCommands.terminal(order)) return false;
        if (FoodFlow.supported(order) || ExpressFlow.supported(order)) return FoodFlow.stage(order) == 5;
        return RideFlow.supported(order) && RideFlow.stage(order) == 2;
    }

    public static double[] target(JSONObject order) {
        boolean deliveryService = FoodFlow.supported(order) || ExpressFlow.supported(order);
        // For delivery services the point is requested with the delivery flag set.
        double[] ride = new RideOrderData(order).point(deliveryService);
        // Falls back to the food order's delivery coordinates only for delivery services whose
        // point is invalid. Ride points are returned unchecked, and meters turns invalid ones into
        // NaN.
        if (deliveryService && !RideOrderData.valid(ride[0], ride[1])) {
            FoodOrderData data = new FoodOrderData(order, null);
            return new double[] {data.deliveryLat(), data.deliveryLon()};
        }
        return ride;
    }

    /** A GPS fix counts only when at most 20 seconds old and accurate to 50 meters. */
    public static boolean validFix(long ageMillis, float accuracyMeters) {
        // Both limits are inclusive, so age 20000 ms with accuracy 50 passes and age 20001 ms
        // fails. Negative ages and NaN or infinite accuracy are rejected.
        return ageMillis >= 0 && ageMillis <= 20_000L
                && Float.isFinite(accuracyMeters) && accuracyMeters >= 0 && accuracyMeters <= 50f;
    }

    /** Great-circle distance; returns NaN unless both coordinates are valid. */
    public static double meters(double driverLat, double driverLon, double destinationLat, double destinationLon) {
        if (!RideOrderData.valid(driverLat, driverLon) || !RideOrderData.valid(destinationLat, destinationLon)) return Double.NaN;
        // Mean Earth radius in meters, used by the haversine formula below.
        double radius = 6_371_000d;
        double dLat = Math.toRadians(destinationLat - driverLat);
        double dLon = Math.toRadians(destinationLon - driverLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(driverLat)) * Math.cos(Math.toRadians(destinationLat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping h to the range 0 to 1 stops rounding error from making a square root NaN. One
        // degree of latitude apart gives about 111.2 km.
        return radius * 2 * Math.atan2(Math.sqrt(Math.max(0, h)), Math.sqrt(Math.max(0, 1 - h)));
    }

    /**
     * A NaN distance from meters is never near; exactly 500 meters still counts.
     */
    public static boolean near(double meters) { return Double.isFinite(meters) && meters >= 0 && meters <= 500; }

    public static String message(JSONObject order) {
        // Food is checked before Express and Muslimah; any other order gets the Ride wording.
        if (FoodFlow.supported(order)) {
            return "Driver SatSet Food sudah dekat dengan lokasi antar Anda (dalam radius 500 meter). "
                    + "Mohon bersiap menerima pesanan, Kak.";
        }
        if (ExpressFlow.supported(order)) {
            return "Driver SatSet Express sudah dekat dengan lokasi tujuan (dalam radius 500 meter). "
                    + "Mohon penerima bersiap menerima paket, Kak.";
        }
        if (MuslimahFlow.supported(order)) {
            return "Driver SatSet Muslimah sudah dekat dengan titik jemput Anda (dalam radius 500 meter). "
                    + "Silakan bersiap di titik jemput, Kak.";
        }
        return "Driver SatSet Ride sudah dekat dengan titik jemput Anda (dalam radius 500 meter). "
                + "Silakan bersiap di titik jemput, Kak.";
    }

    /** Stable message id from the SHA-256 of the booking id. */
    public static String messageId(String bookingId) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] value = digest.digest(bookingId.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("auto-near500-");
        // Uses only the first 10 digest bytes, giving the prefix followed by 20 lowercase hex
        // characters.
        for (int i = 0; i < 10; i++) out.append(String.format(Locale.ROOT, "%02x", value[i] & 0xff));
        return out.toString();
    }
}
