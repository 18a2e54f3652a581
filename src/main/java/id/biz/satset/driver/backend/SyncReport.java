/*
 * Tracks the outcome of each sync section in a JSON object that starts from a stored string, or
 * empty when it does not parse, and is written back through json.
 */
package id.biz.satset.driver.backend;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncReport {
    private final JSONObject sections;
    private boolean failed;

    public SyncReport(String stored) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(stored);
        } catch (Exception exception) {
            parsed = new JSONObject();
        }
        sections = parsed;
    }

    public void record(String section, long at, String error) throws JSONException {
        JSONObject prior = sections.optJSONObject(section);
        JSONObject value = new JSONObject().put("attemptAt", at).put("ok", error == null);
        // A failure keeps the prior successAt, or 0 when none exists; with a prior successAt of
        // 1000, a failed attempt at 2000 gives attemptAt 2000, successAt 1000 and ok false.
        value.put("successAt", error == null ? at : (prior == null ? 0L : prior.optLong("successAt", 0L)));
        if (error != null) {
            // Sticky for this instance and not stored in the JSON, so complete reflects only
            // sections recorded since construction.
            failed = true;
            value.put("error", error);
        }
        sections.put(section, value);
    }

    public boolean complete() {
        return !failed;
    }

    public String json() {
        return sections.toString();
    }
}
