/*
 * Holds one region choice as four parallel id and name slots (province to village) plus free-text
 * street detail, and enforces that each level's id extends the one above it. choose writes a level
 * and blanks every deeper one, complete checks a prefix of levels, and label, full, json and apply
 * turn the stored values into display strings, a saved JSON form and payload fields.
 */
package id.biz.satset.driver;

import org.json.JSONArray;
import org.json.JSONObject;

// Level: 0 Provinsi, 1 Kabupaten/Kota, 2 Kecamatan, 3 Kelurahan/Desa.
public final class RegionSelection {
    /**
     * Always four slots indexed by level, with empty strings marking levels not chosen.
     */
    public final String[] ids = {"", "", "", ""};
    public final String[] names = {"", "", "", ""};
    public String detail = "";

    public RegionSelection() {
    }

    /**
     * A null object, missing arrays or missing indexes all leave the slot empty.
     */
    public RegionSelection(JSONObject json) {
        if (json == null) return;
        JSONArray saveIds = json.optJSONArray("ids");
        JSONArray saveNames = json.optJSONArray("names");
        for (int i = 0; i < 4; i++) {
            ids[i] = saveIds == null ? "" : saveIds.optString(i, "");
            names[i] = saveNames == null ? "" : saveNames.optString(i, "");
        }
        detail = json.optString("detail", "");
    }

    // Pilihan disimpan menurut level, validasi ID dilakukan, dan dropdown berikutnya otomatis direset.
    public void choose(int level, String id, String parent, String name) {
        // Required digit counts per level; each level's id must begin with its parent's id.
        int[] widths = {2, 4, 6, 10};
        // The range check runs first, so widths[level] is never read out of bounds; e.g. level 1
        // with id "3201" and parent "32" passes only if ids[0] is "32".
        if (level < 0 || level > 3 || id == null || !id.matches("[0-9]{" + widths[level] + "}")
                || name == null || name.trim().isEmpty()
                || (level > 0 && (!ids[level - 1].equals(parent) || !id.startsWith(parent)))) {

            throw new IllegalArgumentException("Hubungan wilayah tidak sesuai.");
        }
        ids[level] = id;
        names[level] = name;

        // Blanking deeper levels keeps a stale child from remaining under a newly chosen parent.
        for (int i = level + 1; i < 4; i++) {
            ids[i] = "";
            names[i] = "";
        }
    }

    public boolean complete() {
        return complete(4);
    }

    public boolean complete(int levels) {
        // Checks only the first levels slots, so complete(2) accepts a province and city with
        // nothing below.
        if (levels < 1 || levels > 4) return false;
        int[] widths = {2, 4, 6, 10};
        for (int i = 0; i < levels; i++) {
            if (!ids[i].matches("[0-9]{" + widths[i] + "}") || names[i].trim().isEmpty()
                    || (i > 0 && !ids[i].startsWith(ids[i - 1]))) return false;
        }
        return true;
    }

    public String label() {
        StringBuilder value = new StringBuilder();
        // Walks all four names, including empty ones.
        for (String name : names) {
            if (value.length() > 0) value.append(" • ");

            value.append(name);
        }
        return value.toString();
    }

    public String full() {
        // Joins detail, village, district, city and province, smallest first, and omits the detail
        // and its comma when it is blank.
        return (detail.trim().isEmpty() ? "" : detail.trim() + ", ") + names[3] + ", Kecamatan "
                + names[2] + ", " + names[1] + ", " + names[0];

    }

    public JSONObject json() {
        JSONObject out = new JSONObject();
        try {
            // Restoring is done by the JSONObject constructor, which reads back these three keys.
            out.put("ids", new JSONArray(ids)).put("names", new JSONArray(names)).put("detail", detail);
        } catch (Exception ignored) {
        }
        return out;
    }

    // Menyalin wilayah KTP, domisili, dan operasi yang sudah lengkap ke payload.
    public static void apply(JSONObject values, RegionSelection ktp, RegionSelection domicile, RegionSelection operation) throws Exception {
        if (ktp.complete()) {
            values.put("ktpRegion", ktp.label())
                    .put("ktpDetail", ktp.detail.trim())
                    .put("address", ktp.full());
        }
        if (domicile.complete()) {
            values.put("domicileRegion", domicile.label())
                    .put("domicileDetail", domicile.detail.trim())
                    .put("domicileAddress", domicile.full());
        }
        // The operation area needs only province and city, and both city keys take names[1].
        if (operation.complete(2)) {
            values.put("operationProvince", operation.names[0])
                    .put("operationCity", operation.names[1])
                    .put("operationArea", operation.names[1]);
        }
    }
}
