/*
 * Builds the JSON status update sent for each driver order command, and decides whether an order
 * status is final. Other backend classes use terminal to skip finished orders.
 */
package id.biz.satset.driver.backend;

import java.util.Locale;

import org.json.JSONObject;

/** Order-command payloads. */
public final class OrderCommands {
    private OrderCommands() {}

    public enum Action { ACCEPT, ARRIVE_PICKUP, DEPART, ARRIVE_DESTINATION, COMPLETE, CANCEL }

    public static JSONObject payload(Action action, String uid, JSONObject identity,
                                     String reason, long nowMillis) throws Exception {
        // The uid pattern allows 1 to 128 letters, digits, underscores or hyphens. It and a
        // positive timestamp are checked for every action before the switch.
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}") || nowMillis <= 0)
            throw new IllegalArgumentException("Sesi tidak valid.");
        JSONObject out = new JSONObject();
        switch (action) {
            // identity is read only for ACCEPT. Each field uses the short key, then the
            // driver-prefixed key, then an empty string.
            case ACCEPT -> out.put("status", "ACCEPTED").put("driverUid", uid).put("acceptedAt", nowMillis)
                .put("driverName", identity.optString("name", identity.optString("driverName", "")))
                .put("driverPhone", identity.optString("phone", identity.optString("driverPhone", "")))
                .put("driverPlate", identity.optString("plate", identity.optString("driverPlate", "")));
            // Pickup arrival keeps a TO_PICKUP status and is marked by pickupArrivedAt, which
            // NativeOrderBackend.result shows as AT_PICKUP.
            case ARRIVE_PICKUP -> out.put("status", "TO_PICKUP").put("pickupArrivedAt", nowMillis);
            case DEPART -> out.put("status", "ON_TRIP").put("pickedUpAt", nowMillis);
            // Destination arrival keeps ON_TRIP and sets destinationArrivedAt, which result shows
            // as AT_DESTINATION.
            case ARRIVE_DESTINATION -> out.put("status", "ON_TRIP").put("destinationArrivedAt", nowMillis);
            case COMPLETE -> out.put("status", "COMPLETED");
            case CANCEL -> {
                // Length is checked before trimming, so the 500 character limit includes
                // surrounding spaces.
                if (reason == null || reason.trim().isEmpty() || reason.length() > 500) throw new IllegalArgumentException("Alasan pembatalan diperlukan.");
                out.put("status", "CANCELLED").put("cancelReason", reason.trim());
            }
        }
        return out;
    }

    /** Whether the order status is final (completed, cancelled, expired or rejected). */
    public static boolean terminal(JSONObject order) {
        // Uppercased with the root locale, so "driver_cancelled" matches the CANCEL pattern. A
        // missing status becomes an empty string and is not terminal.
        String status = order.optString("status").toUpperCase(Locale.ROOT);
        return status.matches("COMPLETED|DELIVERED|DONE|FINISHED|SELESAI|.*CANCEL.*|.*EXPIRED.*|.*REJECTED.*|DIBATALKAN");
    }
}
