/*
 * Static helpers that read wallet JSON rows. They classify a row as a manual QRIS top-up or
 * deposit, map its status to a flow state and an Indonesian label, and pick its timestamp. They
 * also test a row against a tab filter and time range, format its date and title, and bound
 * entered amounts.
 */
package id.biz.satset.driver.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class WalletFlowData {
    public static boolean isTopup(JSONObject row) {
        return "qris_manual".equals(row.optString("type"));
    }

    /**
     * Approved becomes success, and an unknown or missing status maps to detail.
     */
    public static String state(JSONObject row) {
        switch (row.optString("status")) {
            case "pending": return "pending";
            case "rejected": return "rejected";
            case "approved": return "success";
            default: return "detail";
        }
    }

    public static String status(JSONObject row) {
        switch (row.optString("status")) {
            case "pending": return "Menunggu Verifikasi";
            case "approved": return "Berhasil";
            case "rejected": return "Ditolak";
            default: return "Belum terkonfirmasi";
        }
    }

    public static long time(JSONObject row) {
        // Prefers updatedAt, then createdAt, then timestamp, and gives 0 when all three are
        // absent.
        return row.optLong("updatedAt", row.optLong("createdAt", row.optLong("timestamp")));
    }

    /**
     * from and to are inclusive. Isi Saldo keeps top-ups and deposits, Pemasukan keeps positive
     * amounts that are neither, and Pengeluaran keeps negative amounts. Any other filter passes
     * every row in range, so a zero amount passes only that last case.
     */
    public static boolean matches(JSONObject row, String filter, long from, long to) {
        long created = time(row);
        if (created < from || created > to) return false;
        if (filter.equals("Isi Saldo")) {
            return isTopup(row) || row.optString("type").equals("deposit");
        }
        if (filter.equals("Pemasukan")) {
            return row.optLong("amount") > 0 && !isTopup(row)
                    && !row.optString("type").equals("deposit");
        }
        if (filter.equals("Pengeluaran")) return row.optLong("amount") < 0;
        return true;
    }

    public static String date(long value) {
        return value <= 0 ? "—" : new SimpleDateFormat("dd MMM yyyy, HH:mm",
                new Locale("id", "ID")).format(new Date(value));
    }

    public static String title(JSONObject row) {
        if (isTopup(row)) return "Isi Saldo (QRIS Manual)";
        if (row.optString("type").equals("deposit")) {
            return row.optString("title").isEmpty() ? "Isi Saldo" : row.optString("title");
        }
        String value = row.optString("title");
        // Untitled rows are named by sign: negative amounts read Potongan Platform, while zero or
        // positive ones read Pendapatan Order.
        return value.isEmpty() ? row.optLong("amount") < 0
                ? "Potongan Platform" : "Pendapatan Order" : value;
    }

    public static boolean validAmount(long value) {
        // Both bounds are inclusive: 10000 and 10000000 pass, 9999 fails.
        return value >= 10_000 && value <= 10_000_000;
    }

    private WalletFlowData() { }
}
