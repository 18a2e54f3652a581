/*
 * Provides onboarding helpers. stage turns review state into a step number, and text finds a
 * profile field across several JSON sources in a fixed priority. services uses text for the gender
 * lookup and returns the service codes to enable.
 */
package id.biz.satset.driver.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Onboarding state and profile-field fallback ordering. */
public final class Onboarding {
    private Onboarding() {}
    /**
     * Any review status except exact, case-sensitive "approved" gives 0. An approved and completed
     * review gives 3. Otherwise the result is 2 when dots is exactly 2 and 1 for any other value.
     */
    public static int stage(String reviewStatus, boolean completed, int dots) {
        if (!"approved".equals(reviewStatus)) return 0;
        return completed ? 3 : dots == 2 ? 2 : 1;
    }
    public static String text(JSONObject live, JSONObject status, JSONObject fallback, String... keys) {
        // Sources are tried as live, status, the status's registrationForm, then fallback. Every
        // key is tried in one source before moving to the next.
        JSONObject[] sources = {live, status,
                status == null ? null : status.optJSONObject("registrationForm"), fallback};
        for (JSONObject source : sources) {
            if (source == null) continue;
            for (String key : keys) {
                String value = source.optString(key, "").trim();
                // Whitespace-only values and the literal text "null" count as missing.
                if (!value.isEmpty() && !value.equals("null")) return value;
            }
        }
        return "";
    }
    public static String[] services(JSONObject live, JSONObject status) {
        // Live servicePreferences, when present, decide alone. Otherwise the status services list
        // is used, or the registration form's list if the status has none.
        JSONObject preferences = live == null ? null : live.optJSONObject("servicePreferences");
        JSONObject form = status == null ? null : status.optJSONObject("registrationForm");
        JSONArray selected = status == null ? null : status.optJSONArray("services");
        if (selected == null && form != null) selected = form.optJSONArray("services");
        String gender = text(live, status, null, "gender");
        String[] codes = {"ride", "express", "food", "muslimah"};
        List<String> result = new ArrayList<>();
        for (String code : codes) {
            boolean enabled = false;
            if (preferences != null) {
                enabled = preferences.optBoolean(code, false);
                // The bike flag also enables ride, and kirim also enables express.
                if (code.equals("ride")) enabled |= preferences.optBoolean("bike", false);
                if (code.equals("express")) enabled |= preferences.optBoolean("kirim", false);
            } else if (selected != null) {
                for (int i = 0; i < selected.length(); i++) enabled |= code.equals(selected.optString(i));
            }
            // muslimah is kept only when gender is "Perempuan", compared case-insensitively.
            // Output order is always ride, express, food, muslimah.
            if (enabled && (!code.equals("muslimah") || gender.equalsIgnoreCase("Perempuan"))) result.add(code);
        }
        return result.toArray(new String[0]);
    }
}
