/*
 * Checks Smart Order server payloads before they are used. Each method either throws or returns
 * the same body unchanged. The exception is IllegalArgumentException for a bad value, or
 * JSONException from a missing or mistyped sub-object or field. status checks a status response
 * against the expected uid, and acceptance checks the order acceptance mode settings.
 */
package id.biz.satset.driver.backend;

import org.json.JSONObject;

final class SmartPayload {
    static JSONObject status(JSONObject body, String uid) throws Exception {
        // confirmed must be boolean true, contract and smartVersion must equal the exact values
        // shown, and enabled and online must be real booleans rather than strings; uid must be
        // non-null since equals is called on it.
        if (body == null || !Boolean.TRUE.equals(body.opt("confirmed"))
                || body.optInt("contract") != 654 || body.optInt("smartVersion") != 653
                || !uid.equals(body.optString("uid"))
                || !(body.opt("enabled") instanceof Boolean)
                || !(body.opt("online") instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid Smart Order response");
        }
        JSONObject features = body.getJSONObject("features");
        JSONObject metrics = body.getJSONObject("metrics");
        String[] required = {"smartMatching", "fairDistribution", "antiMonopoly", "longWaiting",
                "backToBack", "smartPickupPoint", "profitability"};
        for (String key : required) {
            if (!(features.opt(key) instanceof Boolean)) throw new IllegalArgumentException("Invalid capabilities");
        }
        // Each counter may be absent or null, but when present must be a whole number from 0 to
        // 9007199254740991 (2^53 - 1, the largest integer a double holds exactly); 12.5, -1 or the
        // string "5" all fail.
        String[] counters = {"waitingSeconds", "offersLastHour", "assignmentsLastHour", "coverageSince"};
        for (String key : counters) {
            Object value = metrics.opt(key);
            if (value != null && value != JSONObject.NULL && (!(value instanceof Number)
                    || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() < 0
                    || ((Number) value).doubleValue() > 9007199254740991d
                    || ((Number) value).doubleValue() != Math.floor(((Number) value).doubleValue()))) {
                throw new IllegalArgumentException("Invalid metric");
            }
        }
        // A wait above 1800 s (30 minutes) is rejected, and a missing value counts as 0.
        if (metrics.optLong("waitingSeconds", 0) > 1800) throw new IllegalArgumentException("Invalid wait window");
        // These four features must equal the overall enabled flag; backToBack, smartPickupPoint
        // and profitability only need to be booleans.
        for (String key : new String[]{"smartMatching", "fairDistribution", "antiMonopoly", "longWaiting"}) {
            if (features.getBoolean(key) != body.getBoolean("enabled")) {
                throw new IllegalArgumentException("Inconsistent capabilities");
            }
        }
        return body;
    }

    static JSONObject acceptance(JSONObject body) throws Exception {
        if (body == null || !Boolean.TRUE.equals(body.opt("confirmed")) || !(body.opt("locked") instanceof Boolean)) {
            throw new IllegalArgumentException("Unconfirmed acceptance mode");
        }
        String mode = body.optString("mode");
        // default is the only overall mode that lets the three services differ.
        if (!mode.equals("automatic") && !mode.equals("manual") && !mode.equals("default")) {
            throw new IllegalArgumentException("Invalid acceptance mode");
        }
        JSONObject modes = body.getJSONObject("modes");
        for (String key : new String[]{"ride", "express", "food"}) {
            String value = modes.optString(key);
            if (!value.equals("automatic") && !value.equals("manual")) {
                throw new IllegalArgumentException("Invalid service mode");
            }
        }
        // An overall automatic or manual mode requires ride, express and food to carry that same
        // value, so automatic with food manual is rejected.
        if (mode.equals("automatic") && (!modes.getString("ride").equals("automatic")
                || !modes.getString("express").equals("automatic") || !modes.getString("food").equals("automatic"))) {
            throw new IllegalArgumentException("Inconsistent mode");
        }
        if (mode.equals("manual") && (!modes.getString("ride").equals("manual")
                || !modes.getString("express").equals("manual") || !modes.getString("food").equals("manual"))) {
            throw new IllegalArgumentException("Inconsistent mode");
        }
        return body;
    }
}
