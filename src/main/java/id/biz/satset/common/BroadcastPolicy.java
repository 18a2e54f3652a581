/*
 * Turns raw broadcast JSON into normalised announcement records and merges them into a cached
 * list. record rejects entries by id pattern, audience, active flag and title or body length. It
 * copies fields with fallback keys, cleans the URLs and adds a revision string. The revision
 * changes whenever the visible content or creation time changes. merge lays fresh records over
 * local ones by kind:id and keeps the newest 100 by createdAt.
 */
package id.biz.satset.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BroadcastPolicy {
    /**
     * "merchant" is tested before "driver", so a subscriber containing both gets merchant.
     */
    public static String role(String subscriber) {
        return subscriber.contains("merchant") ? "merchant" : subscriber.contains("driver") ? "driver" : "customer";
    }
    public static boolean audience(JSONObject broadcast, String role) {
        String audience = broadcast.optString("audience", "semua").toLowerCase(Locale.ROOT);
        // A missing audience defaults to "semua", which, like "all", matches every role.
        return audience.equals("semua") || audience.equals("all") || audience.equals(role);
    }
    /**
     * Returns the parsed URI string, or an empty string when the value is over 2048 characters,
     * unparseable, not https, lacks a host, or carries user info.
     */
    public static String url(String value) {
        if (value == null || value.length() > 2048) return "";
        try { URI u = new URI(value.trim()); return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null ? u.toString() : ""; }
        catch (Exception ignored) { return ""; }
    }
    public static String revision(String id, JSONObject broadcast) {
        String content = broadcast.optString("title") + "|" + broadcast.optString("body", broadcast.optString("message")) + "|" + broadcast.optString("imageUrl") + "|" + broadcast.optString("linkUrl") + "|" + broadcast.optBoolean("banner", true);
        // For id "promo1" with createdAt 1700000000000, this gives "promo1:1700000000000:" plus
        // the hex hash of the joined content fields.
        return id + ":" + broadcast.optLong("createdAt", broadcast.optLong("updatedAt", 0)) + ":" + Integer.toHexString(content.hashCode());
    }
    public static JSONObject record(String id, JSONObject source, String role) throws Exception {
        if (!id.matches("[A-Za-z0-9_-]{1,160}") || !audience(source, role) || !source.optBoolean("active", true)) return null;
        // Titles that are blank or over 100 characters, and bodies over 2000, drop the record.
        String title = source.optString("title"); if (title.trim().isEmpty() || title.length() > 100 || source.optString("body", source.optString("message")).length() > 2000) return null;
        return new JSONObject().put("id", id).put("title", title).put("body", source.optString("body", source.optString("message"))).put("imageUrl", url(source.optString("imageUrl", source.optString("image")))).put("linkUrl", url(source.optString("linkUrl", source.optString("url")))).put("banner", source.optBoolean("banner", true)).put("createdAt", source.optLong("createdAt", source.optLong("updatedAt", 0))).put("kind", "announcement").put("revision", revision(id, source));
    }
    public static JSONArray merge(JSONArray local, List<JSONObject> fresh) throws Exception {
        Map<String, JSONObject> values = new LinkedHashMap<>();
        if (local != null) for (int i = 0; i < local.length(); i++) { JSONObject item = local.optJSONObject(i); if (item != null && !item.optString("id").isEmpty()) values.put(item.optString("kind", "announcement") + ":" + item.optString("id"), item); }
        // A fresh record replaces a local one with the same kind and id but keeps that entry's
        // original position before sorting.
        for (JSONObject item : fresh) values.put(item.optString("kind", "announcement") + ":" + item.optString("id"), item);
        List<JSONObject> all = new ArrayList<>(values.values()); all.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        JSONArray out = new JSONArray(); for (int i = 0; i < Math.min(100, all.size()); i++) out.put(all.get(i)); return out;
    }
    private BroadcastPolicy() {}
}
