/*
 * Validates a driver's three-step registration form, builds the record to submit, and works out
 * registration state from a root user object and a separate user record. validateStep checks one
 * step, and validate runs steps 0 to 2 in order. record runs validate, then builds the stored
 * object with fixed pending status fields, the photos copied in, and the raw profile kept under
 * registrationForm. submitted, placeholder and state read such stored objects back.
 * mergePlaceholder lets an update land only on a root that placeholder still accepts, and matches
 * and equal compare a stored root with a submission.
 */
package id.biz.satset.driver.backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegistrationForm {
    /**
     * PHOTO_KEYS and PHOTO_FIELDS line up by index: the photo at PHOTO_KEYS[i] in the photos
     * object is stored under PHOTO_FIELDS[i], so both arrays must keep the same length and order.
     */
    public static final String[] PHOTO_KEYS = {"profile", "ktp", "sim", "stnk", "vehicle"};
    public static final String[] PHOTO_FIELDS = {"profilePhotoImageBase64", "ktpImageBase64", "simImageBase64", "stnkImageBase64", "vehiclePhotoImageBase64"};
    /** Status, role, balance and review keys: only the server and review set them. */
    private static final String[] PROTECTED_KEYS = {
            "approved", "verified", "isVerified", "vehicleVerified",
            "approvalStatus", "registrationStatus", "verificationStatus", "status",
            "active", "disabled", "adminDisabled", "suspended", "suspended419",
            "role", "admin", "isAdmin", "adminRole", "roles", "claims",
            "balance", "walletBalance", "commissionBalance", "wallet", "accountStatus",
            "createdAt", "reviewedAt", "reviewedBy"};

    /**
     * Reads registrationStatus, falling back to approvalStatus and then to status only when the
     * earlier key is absent, and lowercases it. Rejection is tested first, so a user with approved
     * true and status "rejected" counts as rejected. Any true approved, verified or isVerified
     * flag, or an approving word, gives approved. Anything else, including an empty status, is
     * pending, and null is missing.
     */
    private static String status(JSONObject user) {
        if (user == null) return "missing";
        String status = user.optString("registrationStatus", user.optString("approvalStatus", user.optString("status", ""))).toLowerCase(Locale.ROOT);
        if (status.matches("rejected|reject|ditolak")) return "rejected";
        if (user.optBoolean("approved") || user.optBoolean("verified") || user.optBoolean("isVerified") || status.matches("approved|verified|active|acc|disetujui")) return "approved";
        return "pending";
    }

    /**
     * True once any trace of a submission exists: a non-empty registrationForm, a positive submit
     * or resubmit time, a request id, or a photo field.
     */
    public static boolean submitted(JSONObject rootUser) {
        if (rootUser == null) return false;
        if (rootUser.optJSONObject("registrationForm") != null && rootUser.optJSONObject("registrationForm").length() > 0) return true;
        if (rootUser.optLong("submittedAt", 0L) > 0L || !rootUser.optString("submissionRequestId177").isEmpty() || rootUser.optLong("resubmittedAt", 0L) > 0L) return true;
        for (String field : PHOTO_FIELDS) if (!rootUser.optString(field).isEmpty()) return true;
        // These keys count when they are present and not JSON null, even if the value is an empty
        // string or object.
        for (String field : new String[]{"ktpPhotoUrl", "simPhotoUrl", "stnkPhotoUrl", "vehiclePhotoUrl", "selfieKtpImageBase64", "adminMedia436"})
            if (rootUser.has(field) && !rootUser.isNull(field)) return true;
        return false;
    }

    /**
     * Describes a root that exists but holds nothing of a real application: not submitted,
     * pending, not disabled or suspended, and with no review time, reviewer, note, reason or
     * registrationSubmittedAt. Only such a root may be overwritten by mergePlaceholder.
     */
    public static boolean placeholder(JSONObject rootUser) {
        return rootUser != null
                && !submitted(rootUser)
                && status(rootUser).equals("pending")
                && !rootUser.optBoolean("disabled")
                && !rootUser.optBoolean("adminDisabled")
                && !rootUser.optBoolean("suspended")
                && rootUser.optLong("reviewedAt", 0L) <= 0L
                && rootUser.optString("reviewedBy").isEmpty()
                && rootUser.optString("reviewNote").isEmpty()
                && rootUser.optString("reason").isEmpty()
                && rootUser.optLong("registrationSubmittedAt", 0L) <= 0L;
    }

    /**
     * Reduces both objects to one of blocked, rejected, pending, approved or missing; the checks
     * run in order and the first that applies wins.
     */
    public static String state(JSONObject rootUser, JSONObject userRecord) {
        for (JSONObject user : new JSONObject[]{rootUser, userRecord}) {
            // A blocking flag on either object overrides every status check below.
            if (user != null && (user.optBoolean("disabled") || user.optBoolean("adminDisabled")
                    || user.optBoolean("suspended") || user.optBoolean("suspended419")))
                return "blocked";
        }
        String rootStatus = status(rootUser);
        // The userRecord's rejection is used only when there is no root at all.
        if (rootStatus.equals("rejected") || (rootUser == null && status(userRecord).equals("rejected")))
            return "rejected";
        // A submitted pending root outranks an approved userRecord, so it stays pending.
        if (rootStatus.equals("pending") && submitted(rootUser))
            return "pending";
        // Approval comes only from userRecord; an approved root on its own still yields pending at
        // the next check.
        if (status(userRecord).equals("approved"))
            return "approved";
        if (rootStatus.equals("approved"))
            return "pending";
        // Example: a null root with a pending userRecord gives missing; a root with a reviewer set
        // but no submission gives pending.
        return rootUser == null || placeholder(rootUser) ? "missing" : "pending";
    }

    /**
     * With no current root, the update is returned unchanged. Otherwise the root must still be a
     * placeholder, or an IllegalStateException stops the write.
     */
    public static JSONObject mergePlaceholder(JSONObject currentRoot, JSONObject update) throws Exception {
        if (currentRoot == null) return update;
        if (!placeholder(currentRoot))
            throw new IllegalStateException("Status pendaftaran Driver sudah berubah. Perbarui status sebelum mengirim.");
        // Copies deeply through the JSON text, so changes to merged never touch currentRoot.
        JSONObject merged = new JSONObject(currentRoot.toString());
        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, update.get(key));
        }
        // Runs after the update is applied: for each protected key present in currentRoot, the
        // original value overwrites whatever the update put there.
        for (String protectedKey : PROTECTED_KEYS) {
            if (currentRoot.has(protectedKey)) merged.put(protectedKey, currentRoot.get(protectedKey));
        }
        return merged;
    }

    /**
     * Accepts only strict yyyy-MM-dd dates read in Asia/Jakarta time; any failure, including null
     * input, returns false.
     */
    public static boolean validDate(String value, boolean futureOrToday) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            fmt.setLenient(false);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            // Formatting again and comparing rejects text the parser still accepts, such as a
            // single-digit month or day, or trailing characters.
            String normalized = fmt.format(fmt.parse(value));
            if (!normalized.equals(value)) return false;
            // Fixed-width yyyy-MM-dd strings sort in date order, so comparing the strings with
            // today's Jakarta date decides "today or later".
            return !futureOrToday || value.compareTo(fmt.format(new Date())) >= 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The muslimah service is offered only when gender, trimmed and ignoring case, is Perempuan.
     */
    public static String[] serviceKeys(String gender) {
        return "Perempuan".equalsIgnoreCase(gender.trim())
                ? new String[]{"ride", "express", "food", "muslimah"}
                : new String[]{"ride", "express", "food"};
    }

    /**
     * Uppercases and collapses whitespace, then rewrites one or two letters, one to four digits
     * and one to three letters into single-spaced groups, so "ag3542tt" becomes "AG 3542 TT". Text
     * that doesn't fit that shape comes back only uppercased and collapsed, and step 1 accepts
     * only the spaced form.
     */
    public static String normalizePlate(String value) {
        String plate = value.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        Matcher matcher = Pattern.compile("^([A-Z]{1,2}) *([0-9]{1,4}) *([A-Z]{1,3})$").matcher(plate);
        return matcher.matches() ? matcher.group(1) + " " + matcher.group(2) + " " + matcher.group(3) : plate;
    }

    /**
     * Returns the message for the first rule whose key is missing or whitespace-only, so array
     * order decides which field is reported; null means every key is filled.
     */
    private static String required(JSONObject profile, String[][] rules) {
        for (String[] rule : rules) if (profile.optString(rule[0]).trim().isEmpty()) return rule[1] + " wajib diisi.";
        return null;
    }

    /**
     * Returns the first failing rule's message for the given step, or null when it passes; a step
     * other than 0, 1 or 2 always passes.
     */
    public static String validateStep(JSONObject profile, JSONObject photos, int step) {
        if (step == 0) {
            String error = required(profile, new String[][]{{"ktpDetail", "Alamat lengkap sesuai KTP"}, {"domicileDetail", "Alamat lengkap domisili"}, {"name", "Nama lengkap"}, {"phone", "Nomor WhatsApp"}, {"email", "Email"}, {"nik", "NIK"}, {"birthPlace", "Tempat lahir"}, {"birthDate", "Tanggal lahir"}, {"gender", "Jenis kelamin"}, {"address", "Alamat KTP"}, {"domicileAddress", "Alamat domisili"}, {"operationProvince", "Provinsi operasional"}, {"operationCity", "Kota operasional"}, {"operationArea", "Area operasional"}});
            if (error != null) return error;
            // Lengths are measured after trimming, at most 200 characters each.
            if (profile.optString("ktpDetail").trim().length() > 200 || profile.optString("domicileDetail").trim().length() > 200) return "Alamat lengkap maksimal 200 karakter.";
            if (profile.optString("name").trim().length() < 2) return "Nama lengkap minimal 2 karakter.";
            if (!profile.optString("nik").matches("[0-9]{16}")) return "NIK harus 16 angka.";
            if (!profile.optString("phone").matches("\\+?[0-9]{9,15}")) return "Nomor WhatsApp harus 9–15 angka.";
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            // The birth date must be a strict valid date and strictly before today in Jakarta, so
            // today itself fails.
            if (!validDate(profile.optString("birthDate"), false) || profile.optString("birthDate").compareTo(fmt.format(new Date())) >= 0) return "Tanggal lahir belum valid.";
            // This is an exact, case-sensitive match, whereas serviceKeys compares gender ignoring
            // case.
            if (!profile.optString("gender").matches("Laki-laki|Perempuan")) return "Pilih jenis kelamin.";
        } else if (step == 1) {
            String error = required(profile, new String[][]{{"vehicleBrand", "Merek kendaraan"}, {"vehicleModel", "Model kendaraan"}, {"vehicleYear", "Tahun kendaraan"}, {"vehicleColor", "Warna kendaraan"}, {"plate", "Nomor polisi"}, {"simNumber", "Nomor SIM"}, {"simExpiry", "Masa berlaku SIM"}, {"stnkExpiry", "Masa berlaku STNK"}});
            if (error != null) return error;
            int currentYear = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta")).get(Calendar.YEAR);
            int vehicleYear = profile.optInt("vehicleYear", 0);
            // If the current Jakarta year is Y, years Y-15 through Y pass, which is 16 years. A
            // non-numeric year reads as 0 and fails.
            if (vehicleYear < currentYear - 15 || vehicleYear > currentYear) return "Tahun kendaraan harus dalam 15 tahun terakhir.";
            if (!profile.optString("plate").matches("[A-Z]{1,2} [0-9]{1,4} [A-Z]{1,3}")) return "Nomor polisi wajib memakai spasi, contoh N 1234 OK atau AG 3542 TT.";
            if (!profile.optString("simNumber").matches("[0-9]{8,20}")) return "Nomor SIM harus 8–20 angka.";
            // Both expiry dates may be today or later.
            if (!validDate(profile.optString("simExpiry"), true) || !validDate(profile.optString("stnkExpiry"), true)) return "Masa berlaku SIM/STNK harus valid dan belum kedaluwarsa.";
            // Each of the five photo keys must hold a non-empty string in photos.
            for (String key : PHOTO_KEYS) if (photos.optString(key).isEmpty()) return "Lengkapi kelima foto wajib.";
        } else if (step == 2) {
            JSONArray services = profile.optJSONArray("services");
            if (services == null || services.length() == 0) return "Pilih minimal satu layanan.";
            // The allowed set depends on gender, so a non-female applicant who selects muslimah
            // fails here.
            Set<String> allowedServices = new HashSet<>(Arrays.asList(serviceKeys(profile.optString("gender"))));
            Set<String> selectedServices = new HashSet<>();
            for (int index = 0; index < services.length(); index++) {
                String service = services.optString(index);
                // add returns false for a repeat, so duplicates fail just like unknown services.
                if (!allowedServices.contains(service) || !selectedServices.add(service)) {
                    return "Pilihan layanan tidak valid. SatSet Muslimah khusus pendaftar perempuan.";
                }
            }
            if (!profile.optBoolean("truth") || !profile.optBoolean("terms")) return "Centang kedua persetujuan sebelum mengirim.";
            // The signature must equal the name, ignoring case and surrounding whitespace.
            if (!profile.optString("signature").trim().equalsIgnoreCase(profile.optString("name").trim())) return "Nama persetujuan harus sama dengan nama lengkap.";
        }
        return null;
    }

    public static String validate(JSONObject profile, JSONObject photos) {
        for (int step = 0; step < 3; step++) {
            String error = validateStep(profile, photos, step);
            if (error != null) return error;
        }
        return null;
    }

    public static JSONObject record(String uid, String email, String requestId, JSONObject profile, JSONObject photos) throws Exception {
        // uid must be 1 to 128 letters, digits, underscores or hyphens. The email must equal the
        // profile email ignoring case, and the whole form must validate before anything is built.
        if (uid == null || !uid.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException("Identitas akun belum valid.");
        if (!email.equalsIgnoreCase(profile.optString("email"))) throw new IllegalArgumentException("Email harus sesuai akun masuk.");
        String error = validate(profile, photos);
        if (error != null) throw new IllegalArgumentException(error);
        // Profile fields go to the top level, less the protected keys, and are also kept whole
        // under registrationForm, which matches compares against.
        JSONObject result = new JSONObject(profile.toString());
        for (String protectedKey : PROTECTED_KEYS) result.remove(protectedKey);
        // The fixed status and identity fields are written after the removal, so they replace
        // anything the profile supplied under those keys. validate has already required the five
        // copied profile keys to be non-blank.
        result.put("registrationForm", new JSONObject(profile.toString())).put("uid", uid).put("driverUid", uid).put("email", email)
                .put("status", "PENDING").put("registrationStatus", "PENDING").put("verificationStatus", "PENDING")
                .put("approved", false).put("verified", false)
                .put("registrationClientVersion181", 181).put("registrationRole", "driver")
                .put("registrationSchemaVersion", "2026-10-driver-form-v2")
                .put("submissionRequestId177", requestId).put("fullName", profile.getString("name")).put("phoneNumber", profile.getString("phone")).put("plateNumber", profile.getString("plate")).put("operationalArea", profile.getString("operationArea")).put("city", profile.getString("operationCity"));
        // One timestamp marker object is stored under createdAt, submittedAt and updatedAt.
        JSONObject stamp = new JSONObject().put(".sv", "timestamp");
        result.put("createdAt", stamp).put("submittedAt", stamp).put("updatedAt", stamp);
        // Copies each photo by the shared index; validate has already required all five to be
        // non-empty.
        for (int index = 0; index < PHOTO_KEYS.length; index++) result.put(PHOTO_FIELDS[index], photos.getString(PHOTO_KEYS[index]));
        return result;
    }

    /**
     * True only when root holds this uid and request id, a registrationForm structurally equal to
     * form, and every photo string equal to its stored field.
     */
    public static boolean matches(JSONObject root, String uid, String requestId, JSONObject form, JSONObject photos) {
        if (root == null || !uid.equals(root.optString("uid")) || !requestId.equals(root.optString("submissionRequestId177")) || !equal(root.opt("registrationForm"), form)) return false;
        for (int index = 0; index < PHOTO_KEYS.length; index++) if (!photos.optString(PHOTO_KEYS[index]).equals(root.optString(PHOTO_FIELDS[index]))) return false;
        return true;
    }

    /**
     * Compares deeply by structure. Objects need the same key count and equal values per key, in
     * any key order. Arrays need equal elements in the same order. Other values use
     * Objects.equals, so Integer 1 and Long 1 differ.
     */
    private static boolean equal(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject)a, y = (JSONObject)b; if (x.length() != y.length()) return false;
            Iterator<String> keys = x.keys(); while (keys.hasNext()) { String k = keys.next(); if (!y.has(k) || !equal(x.opt(k), y.opt(k))) return false; } return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) { JSONArray x = (JSONArray)a, y = (JSONArray)b; if (x.length() != y.length()) return false; for (int i = 0; i < x.length(); i++) if (!equal(x.opt(i), y.opt(i))) return false; return true; }
        return Objects.equals(a, b);
    }

    private RegistrationForm() {}
}
