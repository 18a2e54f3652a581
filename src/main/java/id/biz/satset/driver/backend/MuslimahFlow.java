/*
 * Decides whether an order belongs to the Muslimah flow and maps its numeric states to screen
 * titles.
 */
package id.biz.satset.driver.backend;

import java.util.Locale;

import org.json.JSONObject;

public final class MuslimahFlow {
    public static boolean supported(JSONObject order) {
        // service falls back to serviceType, and all three strings are lower-cased so matching
        // ignores case. A service containing food or express is excluded even when another field
        // says muslimah.
        String service = order.optString("service", order.optString("serviceType", "")).toLowerCase(Locale.ROOT);
        String variant = order.optString("serviceVariant659").toLowerCase(Locale.ROOT);
        String display = order.optString("displayService659").toLowerCase(Locale.ROOT);
        return (service.contains("muslimah") || variant.equals("muslimah")
                || display.contains("muslimah")) && !service.contains("food") && !service.contains("express");
    }

    /**
     * States 2 and 3 share a title, while 6 and any unlisted value get the generic title.
     */
    public static String title(int state) {
        if (state == 1) return "Detail Pesanan";
        if (state == 2 || state == 3) return "Menuju Pelanggan";
        if (state == 4) return "Tiba di Lokasi Jemput";
        if (state == 5) return "Perjalanan Berlangsung";
        if (state == 7) return "Perjalanan Selesai";
        return "Pesanan Muslimah";
    }

    private MuslimahFlow() {}
}
