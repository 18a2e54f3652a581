/*
 * Recognizes Express orders and reuses the Food stage calculation, giving each stage Express
 * wording.
 */
package id.biz.satset.driver.backend;

import java.util.Locale;

import org.json.JSONObject;

/** Tahapan Express memakai perhitungan tahap yang sama dengan Food. */
public final class ExpressFlow {
    public static boolean supported(JSONObject order) {
        // Reads service, falling back to serviceType, and matches "express" anywhere in it
        // regardless of case.
        return order.optString("service", order.optString("serviceType", "")).toLowerCase(Locale.ROOT).contains("express");
    }

    public static int stage(JSONObject order) {
        return FoodFlow.stage(order);
    }

    public static String title(int stage) {
        // Stage 3, which FoodFlow never returns, and stage 0 fall through to the generic title.
        return stage == 1 ? "Detail Pesanan" : stage == 2 ? "Menuju Titik Jemput"
                : stage == 4 ? "Ambil Paket" : stage == 5 ? "Mengantar Paket"
                : stage == 6 ? "Konfirmasi Paket Diterima" : stage == 7 ? "Pengiriman Selesai"
                : "Pesanan Express";
    }

    private ExpressFlow() {}
}
