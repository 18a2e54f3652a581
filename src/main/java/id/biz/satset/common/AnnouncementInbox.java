/*
 * Builds one user's message list from JSON kept in SharedPreferences and tracks which
 * announcements are read. The current uid comes by reflection from a DriverSession class. Any
 * failure yields an empty uid: entries then returns "[]", isRead returns false and read does
 * nothing. Each user's data sits in a preferences file named after the SHA-256 of the uid, with
 * the list under "history" and read flags as separate boolean keys. isRead and read find an
 * announcement by recomputing the hashed id that merge gives it.
 */
package id.biz.satset.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnnouncementInbox {
    public static String owner(Context context) {
        try {
            Object session = Class.forName("id.biz.satset.driver.backend.DriverSession").getMethod("get", Context.class).invoke(null, context);
            return (String) session.getClass().getMethod("uid").invoke(session);
        } catch (Exception ignored) { return ""; }
    }
    /**
     * Produces 64 lower-case hex characters, so its output always passes the id pattern checked in
     * merge.
     */
    static String hash(String value) {
        try { StringBuilder out = new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    static SharedPreferences archive(Context c, String uid) { return c.getSharedPreferences("satset_messages193_driver_" + hash(uid), Context.MODE_PRIVATE); }
    /**
     * cachedHistory is used only when publicUid is the session owner. If parsing fails, it is
     * returned raw for that owner and "[]" for anyone else.
     */
    public static String entries(Context context, String cachedHistory, String publicUid) {
        String uid = owner(context); if (uid.isEmpty()) return "[]";
        try { return merge(uid, uid.equals(publicUid) ? new JSONArray(cachedHistory) : new JSONArray(), new JSONArray(archive(context, uid).getString("history", "[]"))).toString(); }
        catch (Exception ignored) { return uid.equals(publicUid) ? cachedHistory : "[]"; }
    }
    /**
     * Local events are deep-copied under "event:" keys. Cached items then update the copy with the
     * same key or add a new one. A local event's other fields survive when a cached event shares
     * its id.
     */
    public static JSONArray merge(String uid, JSONArray local, JSONArray cache) throws Exception {
        if (uid == null || uid.isEmpty()) return new JSONArray();
        Map<String, JSONObject> values = new LinkedHashMap<>();
        for (int i = 0; i < local.length(); i++) { JSONObject event = local.optJSONObject(i); if (event != null&&!event.optString("id").isEmpty()) values.put("event:" + event.optString("id"), new JSONObject(event.toString())); }
        for (int i = 0; i < cache.length(); i++) {
            JSONObject source = cache.optJSONObject(i); if (source == null || source.optString("id").isEmpty()) continue;
            String id = source.optString("id"); boolean announcement = source.optString("kind").equals("announcement");
            String key = (announcement ? "announcement:" : "event:") + id; JSONObject item = values.get(key); if (item == null) item = new JSONObject();
            // Announcement ids become hash(uid + ":announcement:" + id + ":" + revision), so a new
            // revision gives a new id and a new read state.
            if (announcement) id = hash(uid + ":" + key + ":" + source.optString("revision"));
            // Event ids outside the pattern, such as ones with spaces or over 64 characters, are
            // replaced by a hash of uid and key.
            if (!id.matches("[A-Za-z0-9_-]{1,64}")) id = hash(uid + ":" + key);
            item.put("id", id).put("title", source.optString("title")).put("body", source.optString("body", source.optString("message")));
            long timestamp = source.optLong("createdAt", source.optLong("timestamp"));
            // Values below 1e11 are taken as seconds and converted to milliseconds.
            item.put("timestamp", timestamp > 0 && timestamp < 100_000_000_000L ? timestamp * 1000 : timestamp).put("category", announcement ? "Lainnya" : category(source, item.optString("category", "Lainnya")));
            // The full source is kept under "announcement195".
            if (announcement) item.put("announcement195", new JSONObject(source.toString()));
            if (source.has("orderId")) item.put("orderId", source.optString("orderId"));
            if (source.has("data")) item.put("data", source.get("data")); values.put(key, item);
        }
        // Newest first; items without a timestamp read as 0 and sort last. Only the first 100 are
        // returned.
        List<JSONObject> all = new ArrayList<>(values.values()); all.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
        JSONArray out = new JSONArray(); for (int i = 0; i < Math.min(100, all.size()); i++) out.put(all.get(i)); return out;
    }
    /**
     * A category that is already valid is kept. Otherwise kind, or type when kind is absent, is
     * matched by substring. Order keywords are checked first, so "driver_trip" gives "Pesanan".
     */
    static String category(JSONObject item, String fallback) {
        String category = item.optString("category"); if (category.matches("Pesanan|Akun|Lainnya")) return category;
        String type = item.optString("kind", item.optString("type")).toLowerCase(Locale.ROOT);
        if (type.matches(".*(order|pesanan|trip|ride|food|express|delivery).*")) return "Pesanan";
        if (type.matches(".*(account|akun|driver|registration|verification|deposit|wallet|balance).*")) return "Akun";
        return fallback;
    }
    /**
     * Returns the stored flag for the history announcement whose recomputed hash matches. It
     * returns false if none matches or the history cannot be parsed.
     */
    public static boolean isRead(Context c, String hash) {
        String uid = owner(c); if (uid.isEmpty()) return false;
        try {
            JSONArray cache = new JSONArray(archive(c, uid).getString("history", "[]"));
            for (int i = 0; i < cache.length(); i++) {
                JSONObject source = cache.optJSONObject(i); if (source == null || !source.optString("kind").equals("announcement")) continue;
                if (hash.equals(hash(uid + ":announcement:" + source.optString("id") + ":" + source.optString("revision")))) return archive(c, uid).getBoolean(readKey(source), false);
            }
        } catch (Exception ignored) {}
        return false;
    }
    /**
     * The revision is part of the key, so an edited announcement starts unread.
     */
    private static String readKey(JSONObject item) { return "read_" + item.optString("kind", "announcement") + "_" + item.optString("id") + "_" + item.optString("revision", ""); }
    /**
     * Acts only when uid is the session owner. It also marks every announcement at or before
     * selectionAtMillis when that value is positive. For example, createdAt 1699999999 is seconds,
     * becomes 1699999999000 and is marked for selection 1700000000000. Items with no timestamp
     * count as 0 and are marked too.
     */
    public static void read(Context c, String uid, String hash, boolean read, long selectionAtMillis) {
        if (uid.isEmpty()||!uid.equals(owner(c))) return;
        try { SharedPreferences p = archive(c, uid); SharedPreferences.Editor e = p.edit(); JSONArray cache = new JSONArray(p.getString("history", "[]"));
            for (int i = 0; i < cache.length(); i++) { JSONObject source = cache.optJSONObject(i); if (source == null || !source.optString("kind").equals("announcement")) continue;
                long timestamp = source.optLong("createdAt", source.optLong("timestamp")); if (timestamp > 0 && timestamp < 100_000_000_000L) timestamp *= 1000;
                if (hash.equals(hash(uid + ":announcement:" + source.optString("id") + ":" + source.optString("revision"))) || selectionAtMillis > 0 && timestamp <= selectionAtMillis) e.putBoolean(readKey(source), read); }
            // All flags are applied in one edit after the loop.
            e.apply(); } catch (Exception ignored) {}
    }
    private AnnouncementInbox() {}
}
