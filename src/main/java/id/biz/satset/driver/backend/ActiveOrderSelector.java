/*
 * Scans an order map keyed by order id and picks an open order belonging to the driver, returning
 * {id, order}, or an empty object when no order qualifies.
 */
package id.biz.satset.driver.backend;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Memilih order aktif milik driver: order pilihan bila ada, selain itu yang paling baru diperbarui.
 */
public final class ActiveOrderSelector {
    public static JSONObject choose(JSONObject orders, String driverUid, String preferredId) throws Exception {
        String id = "";
        JSONObject selected = null;
        long selectedAt = Long.MIN_VALUE;
        Iterator<String> keys = orders.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject order = orders.optJSONObject(key);
            if (order == null) continue;
            // Ownership is read from driverUid, with driverId as the fallback when driverUid is
            // absent. Orders that OrderCommands.terminal accepts are skipped.
            if (!driverUid.equals(order.optString("driverUid", order.optString("driverId")))
                    || OrderCommands.terminal(order)) continue;
            // A matching preferred id ends the scan at once, even if newer orders exist.
            if (key.equals(preferredId)) return new JSONObject().put("id", key).put("order", order);
            long current = order.optLong("updatedAt", order.optLong("createdAt"));
            // The newest updatedAt (createdAt if absent) wins, and a tie goes to the smaller key,
            // so the result does not depend on iteration order.
            if (selected == null || current > selectedAt || (current == selectedAt && key.compareTo(id) < 0)) {
                id = key;
                selected = order;
                selectedAt = current;
            }
        }
        return selected == null ? new JSONObject() : new JSONObject().put("id", id).put("order", selected);
    }
    private ActiveOrderSelector() {}
}
