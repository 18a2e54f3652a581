/*
 * Static helpers for food route display: a user-facing message per route status code, a freshness
 * and accuracy check on a GPS fix, and distance and duration labels formatted for Indonesian.
 */
package id.biz.satset.driver.backend;

import java.util.Locale;

public final class FoodRouteState {
    /**
     * A null or unknown code gets the closing generic message, since each comparison calls equals
     * on the literal.
     */
    public static String message(String code) {
        if ("waiting_gps".equals(code)) return "Lokasi GPS belum siap. Aktifkan lokasi dan coba lagi.";
        if ("gps_inaccurate".equals(code)) return "GPS belum cukup akurat. Tunggu di area terbuka lalu coba lagi.";
        if ("routing_not_configured".equals(code)) return "Layanan rute SatSet belum diaktifkan oleh admin. Gunakan Google Maps sementara.";
        if ("routing_invalid".equals(code)) return "Pengaturan layanan rute SatSet belum valid. Hubungi admin atau gunakan Google Maps.";
        if ("worker_unavailable".equals(code)) return "Layanan peta pesanan belum tersedia. Perbarui layanan server atau gunakan Google Maps.";
        if ("waiting_destination".equals(code)) return "Koordinat merchant atau tujuan belum tersedia pada pesanan.";
        if ("retry_later".equals(code)) return "Permintaan rute dibatasi sementara. Tunggu beberapa detik lalu coba lagi.";
        if ("loading".equals(code)) return "Sedang menghitung rute jalan…";
        if ("destination_too_far".equals(code)) return "Koordinat tujuan terlalu jauh. Periksa alamat pesanan.";
        return "Rute jalan belum berhasil dimuat. Coba lagi atau buka Google Maps.";
    }

    /**
     * Both ranges are inclusive: the age may be up to five seconds negative and at most 120 s, and
     * accuracy must be finite and between 0 and 100 m.
     */
    public static boolean validFix(long ageMs, float accuracyMeters) {
        return ageMs >= -5_000 && ageMs <= 120_000 && Float.isFinite(accuracyMeters)
                && accuracyMeters >= 0 && accuracyMeters <= 100;
    }

    /**
     * Uses two decimals below 1 km and one from 1 km up, with the id-ID locale's comma separator,
     * so 0.456 gives "± 0,46 km" and 12.34 gives "± 12,3 km"; NaN or a negative value gives a
     * dash.
     */
    public static String kmText(double km) {
        return Double.isFinite(km) && km >= 0
                ? "± " + String.format(new Locale("id", "ID"), km < 1 ? "%.2f" : "%.1f", km) + " km"
                : "— km";
    }

    /**
     * Rounds half up to whole minutes, so 2.5 gives "± 3 menit".
     */
    public static String minutesText(double minutes) {
        return Double.isFinite(minutes) && minutes >= 0 ? "± " + Math.round(minutes) + " menit" : "— menit";
    }

    private FoodRouteState() {
    }
}
