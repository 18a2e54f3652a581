/*
 * Derives a three-level receipt state from an order's customerReceipt and presents it as check
 * marks, an ARGB colour and a label.
 */
package id.biz.satset.driver.backend;

import org.json.JSONObject;

/** Representasi status centang berdasarkan receipt dari customerReceipt. */
public final class ChatReceipt {
    private ChatReceipt() {}

    /**
     * Returns 0 for none, 1 for delivered and 2 for read. A positive readAt gives 2 even when
     * deliveredAt is missing, and zero or absent times count as unset.
     */
    public static int state(JSONObject order) {
        JSONObject receipt = order.optJSONObject("customerReceipt");
        if (receipt == null) return 0;
        if (receipt.optLong("readAt", 0L) > 0L) return 2;
        return receipt.optLong("deliveredAt", 0L) > 0L ? 1 : 0;
    }

    public static String marks(JSONObject order) {
        return state(order) == 0 ? "✓" : "✓✓";
    }

    public static int color(JSONObject order) {
        return state(order) == 2 ? 0xFF128C45 : 0xFF667085;
    }

    public static String label(JSONObject order) {
        if (state(order) == 2) return "Sudah dibaca pelanggan";
        return state(order) == 1 ? "Diterima pelanggan, belum dibaca" : "Belum ada konfirmasi diterima pelanggan";
    }
}
