/*
 * Builds ride display text: a readable order code and a status label for each progress step.
 */
package id.biz.satset.driver.backend;

import org.json.JSONObject;

public final class RidePresentation {
    /**
     * Takes the first of the three keys whose trimmed string is at most 80 characters, starts with
     * # or a letter or digit, uses only those and _./-, and contains a digit. "#A12" passes but
     * "ABC" doesn't; uid is used when no key passes.
     */
    public static String orderCode(JSONObject order, String uid) {
        for (String key : new String[]{"orderCode", "orderNumber", "queueCode"}) {
            Object value = order.opt(key);
            if (value instanceof String) {
                String clean = ((String)value).trim();
                if (clean.length() <= 80 && clean.matches("[#A-Za-z0-9][#A-Za-z0-9_./-]*") && clean.matches(".*[0-9].*")) return clean;
            }
        }
        return uid;
    }
    /**
     * Any step outside 1 to 5 gets the same label as step 2.
     */
    public static String status(int step) {
        switch (step) {
            case 1: return "Batas Respons";
            case 2: return "Menuju Jemput";
            case 3: return "Konfirmasi Tiba";
            case 4: return "Tiba di Lokasi";
            case 5: return "Dalam Perjalanan";
            default: return "Menuju Jemput";
        }
    }
    private RidePresentation() {}
}
