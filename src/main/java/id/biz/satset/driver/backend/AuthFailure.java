/*
 * Pulls an error code out of a Firebase Authentication error body and maps that code to a fixed
 * Indonesian message. parse() tries the bare "error" string first, then the message prefix, then
 * each details reason and finally status, returning null if none fits. explain() needs a non-null
 * code.
 */
package id.biz.satset.driver.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Memisahkan kode tetap Firebase dari detail yang tidak boleh ditampilkan kepada pengguna.
 */
public final class AuthFailure {
    public static String parse(String body) {
        try {
            JSONObject root = new JSONObject(body);
            Object nested = root.opt("error");
            if (nested instanceof String) {
                String code = (String) nested;
                // A plain string error skips the code pattern check and is rejected only when it
                // is longer than 1000 characters.
                return code.length() > 1000 ? null : code;
            }
            if (!(nested instanceof JSONObject)) return null;
            JSONObject error = (JSONObject) nested;
            // Messages may carry text after " : ". For "WEAK_PASSWORD : Password should be at
            // least 6 characters", only "WEAK_PASSWORD" is kept. The pattern then requires an
            // upper-case letter followed by 1 to 100 upper-case letters, digits or underscores.
            String code = error.optString("message", "").split(" : ", 2)[0];
            if (code.matches("[A-Z][A-Z0-9_]{1,100}")) return code;
            JSONArray details = error.optJSONArray("details");
            // The first details entry whose reason fits the pattern wins. Entries that are not
            // objects count as empty and are passed over.
            if (details != null) {
                for (int index = 0; index < details.length(); index++) {
                    JSONObject detail = details.optJSONObject(index);
                    String reason = detail == null ? "" : detail.optString("reason", "");
                    if (reason.matches("[A-Z][A-Z0-9_]{1,100}")) return reason;
                }
            }
            String status = error.optString("status", "");
            if (status.matches("[A-Z][A-Z0-9_]{1,100}")) return status;
        } catch (Exception ignored) {
            // respons bukan JSON tetap diperlakukan sebagai kegagalan umum.
        }
        // Null means no usable code was found, which includes bodies that are not JSON.
        return null;
    }

    /**
     * Matches by substring in a fixed order, so "TOO_MANY_ATTEMPTS_TRY_LATER" hits the TOO_MANY
     * branch. A code that fits the pattern but matches no branch is shown in parentheses. Anything
     * else, such as lower-case text, gets the connection message.
     */
    public static String explain(String code) {
        if (code.contains("INVALID_LOGIN_CREDENTIALS") || code.contains("INVALID_PASSWORD") || code.contains("EMAIL_NOT_FOUND"))
            return "Email atau kata sandi tidak sesuai.";
        if (code.contains("EMAIL_ALREADY_USED_FOR_LOGIN"))
            return "Email ini sudah menjadi akun masuk SatSet. Gunakan kata sandi akun tersebut atau masuk dengan Google. Pendaftaran Driver tetap terpisah dari Customer dan Merchant.";
        if (code.contains("EMAIL_EXISTS"))
            return "Email sudah terdaftar. Silakan login atau gunakan Lupa kata sandi.";
        if (code.contains("WEAK_PASSWORD"))
            return "Kata sandi belum memenuhi kebijakan keamanan akun.";
        if (code.contains("OPERATION_NOT_ALLOWED") || code.contains("PASSWORD_LOGIN_DISABLED"))
            return "Login/daftar dengan Email belum diaktifkan pada Firebase Authentication.";
        if (code.contains("API_KEY_ANDROID_APP_BLOCKED"))
            return "Firebase menolak identitas APK. Periksa paket dan SHA-1 sertifikat Driver pada pembatasan API key.";
        if (code.contains("API_KEY_SERVICE_BLOCKED") || code.contains("SERVICE_DISABLED"))
            return "Layanan Firebase Authentication diblokir atau belum diaktifkan pada proyek.";
        if (code.contains("INVALID_API_KEY") || code.contains("API_KEY_INVALID"))
            return "Konfigurasi API key Firebase belum valid.";
        if (code.contains("TOO_MANY") || code.contains("QUOTA_EXCEEDED"))
            return "Terlalu banyak percobaan. Coba lagi nanti.";
        if (code.contains("USER_DISABLED"))
            return "Akun ini dinonaktifkan. Hubungi admin SatSet.";
        if (code.contains("ADMIN_ONLY_OPERATION"))
            return "Pendaftaran mandiri dibatasi oleh pengaturan Firebase. Hubungi admin SatSet.";
        if (code.matches("[A-Z][A-Z0-9_]{1,100}"))
            return "Autentikasi belum berhasil (" + code + "). Hubungi admin SatSet.";
        return "Belum berhasil terhubung. Periksa koneksi, lalu coba lagi.";
    }
}
