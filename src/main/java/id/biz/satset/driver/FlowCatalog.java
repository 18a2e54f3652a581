/*
 * Holds the four service names and, for each one, the ordered stage titles of its order flow, as a
 * constant table that cannot be instantiated.
 */
package id.biz.satset.driver;

/** Service names and the stage titles of each service's order flow. */
public final class FlowCatalog {
    public static final String[] SERVICES = {"Ride", "Express", "Food", "Muslimah Ride"};

    /**
     * Row i lists the stages for SERVICES[i], so both arrays must keep the same order; rows differ
     * in length, from 8 stages down to 5.
     */
    public static final String[][] STAGES = {
        {"Detail Pesanan", "Menuju Pelanggan", "Tiba di Lokasi Jemput", "Menunggu Pelanggan",
         "Perjalanan Berlangsung", "Konfirmasi Selesai", "Rincian Pembayaran", "Penilaian Pelanggan"},
        {"Detail Pesanan", "Menuju Titik Jemput", "Ambil Paket", "Mengantar Paket",
         "Konfirmasi Paket Diterima", "Pengiriman Selesai"},
        {"Detail Pesanan", "Menuju Merchant", "Tiba di Merchant", "Mengantar Pesanan",
         "Konfirmasi Pesanan Diterima", "Pesanan Selesai"},
        {"Detail Pesanan", "Menuju Pelanggan", "Tiba di Lokasi Jemput", "Perjalanan Berlangsung",
         "Perjalanan Selesai"}
    };

    private FlowCatalog() {}
}
