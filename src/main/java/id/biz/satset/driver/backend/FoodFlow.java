/*
 * Derives a screen stage from 0 to 7 for an order from its status, assigned driver and arrival
 * timestamps, testing the most advanced condition first.
 */
package id.biz.satset.driver.backend;

import java.util.Locale;

import org.json.JSONObject;

/** Tahap pesanan Food dihitung dari status, driver dan cap waktu pesanan. */
public final class FoodFlow {
    public static boolean supported(JSONObject order) {
        return order.optString("service", order.optString("serviceType", "")).toLowerCase(Locale.ROOT).contains("food");
    }

    public static int stage(JSONObject order) {
        // Completion is checked before terminal states, so a completed order shows 7 rather than
        // 0.
        if (RideFlow.completed(order)) return 7;
        if (OrderCommands.terminal(order)) return 0;
        // Arrival at the destination outranks the status, giving 6 even while status is still
        // ON_TRIP.
        if (order.optLong("destinationArrivedAt") > 0) return 6;
        String status = order.optString("status");
        if (status.matches("(?i)ON_TRIP|COMPLETION_PENDING")) return 5;
        if (order.optLong("pickupArrivedAt") > 0) return 4;
        // Uses driverUid, falling back to driverId; with no driver the order is still on offer
        // (1), otherwise heading to the merchant (2).
        String driver = order.optString("driverUid", order.optString("driverId"));
        return driver.isEmpty() ? 1 : 2;
    }

    public static String title(int stage) {
        // Stage 6 contains a line break so the title spans two lines; unknown stages get the
        // generic title.
        return stage == 1 ? "Detail Pesanan" : stage == 2 ? "Menuju Merchant"
                : stage == 4 ? "Tiba di Merchant" : stage == 5 ? "Mengantar Pesanan"
                : stage == 6 ? "Konfirmasi Pesanan\nDiterima Pelanggan" : stage == 7 ? "Pesanan Selesai"
                : "Pesanan SatSet";
    }

    private FoodFlow() {}
}
