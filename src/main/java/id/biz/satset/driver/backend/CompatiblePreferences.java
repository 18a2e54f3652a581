/*
 * Wraps a named SharedPreferences file so that reads tolerate values stored under a different
 * type. For driver_notifications_v1 only, it also mirrors read state through AnnouncementInbox.
 * Typed getters convert the raw map value with PreferenceValue. Writes to that file go through
 * NoticeEditor, which records read_ flags and read_all_at and hands them to AnnouncementInbox once
 * the underlying editor saves.
 */
package id.biz.satset.driver.backend;

import android.content.Context;
import android.content.SharedPreferences;

import id.biz.satset.common.AnnouncementInbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Membaca nilai SharedPreferences lama yang tipenya longgar dan menyinkronkan status baca
 * notifikasi Driver ke AnnouncementInbox.
 */
public final class CompatiblePreferences implements SharedPreferences {
    private final SharedPreferences source;
    /**
     * context and name are set only by open(); the private constructor leaves them null.
     */
    private Context context;
    private String name;

    private CompatiblePreferences(SharedPreferences source) {
        this.source = source;
    }

    public static SharedPreferences open(Context context, String name) {
        CompatiblePreferences value = new CompatiblePreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
        value.context = context.getApplicationContext();
        value.name = name;
        return value;
    }

    /**
     * Fetches the whole map on each call and returns the raw object, whatever type it was saved
     * as. A missing key gives null.
     */
    private Object value(String key) {
        return source.getAll().get(key);
    }

    @Override public Map<String, ?> getAll() { return source.getAll(); }

    @Override public String getString(String key, String fallback) {
        String saved = PreferenceValue.string(value(key), fallback);
        // Only the "entries" key of driver_notifications_v1 goes through AnnouncementInbox,
        // together with the stored "owner". Other keys return the saved value.
        return "driver_notifications_v1".equals(name) && "entries".equals(key)
                ? AnnouncementInbox.entries(context, saved, PreferenceValue.string(value("owner"), "")) : saved;
    }

    @Override public int getInt(String key, int fallback) {
        return PreferenceValue.integer(value(key), fallback);
    }

    @Override public long getLong(String key, long fallback) {
        return PreferenceValue.longValue(value(key), fallback);
    }

    @Override public float getFloat(String key, float fallback) {
        return PreferenceValue.decimal(value(key), fallback);
    }

    @Override public boolean getBoolean(String key, boolean fallback) {
        boolean saved = PreferenceValue.bool(value(key), fallback);
        // A stored true wins. Otherwise, a read_<id> key in the notification file also reads true
        // when AnnouncementInbox reports that id as read. The id is the key minus its
        // five-character prefix, so read_abc asks about abc.
        return saved || ("driver_notifications_v1".equals(name) && key.startsWith("read_")
                && AnnouncementInbox.isRead(context, key.substring(5)));
    }

    @Override public Set<String> getStringSet(String key, Set<String> fallback) {
        Object value = value(key);
        // A value that is not a set yields the fallback. A set is copied into a new set, with any
        // non-String members dropped.
        if (!(value instanceof Set)) return fallback;
        Set<String> converted = new HashSet<>();
        for (Object item : (Set<?>) value) if (item instanceof String) converted.add((String) item);
        return converted;
    }

    @Override public boolean contains(String key) { return source.contains(key); }

    @Override public Editor edit() {
        // Only the notification file gets the syncing editor; every other file gets the plain
        // editor.
        return "driver_notifications_v1".equals(name) ? new NoticeEditor(source.edit()) : source.edit();
    }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        source.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        source.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private final class NoticeEditor implements Editor {
        private final Editor target;
        /**
         * The owner is taken once, when edit() creates this editor, and is used for every sync of
         * that edit.
         */
        private final String owner = AnnouncementInbox.owner(context);
        private final Map<String, Boolean> reads = new HashMap<>();
        /**
         * Holds the read-all cut-off from read_all_at. It stays unchanged when the value is not a
         * number.
         */
        private long allBefore;

        NoticeEditor(Editor target) { this.target = target; }
        @Override public Editor putString(String key, String value) {
            target.putString(key, value);
            if (key.equals("read_all_at")) try { allBefore = Long.parseLong(value); } catch (Exception ignored) {}
            return this;
        }
        @Override public Editor putStringSet(String key, Set<String> value) { target.putStringSet(key, value); return this; }
        @Override public Editor putInt(String key, int value) { target.putInt(key, value); return this; }
        @Override public Editor putLong(String key, long value) { target.putLong(key, value); return this; }
        @Override public Editor putFloat(String key, float value) { target.putFloat(key, value); return this; }
        @Override public Editor putBoolean(String key, boolean value) {
            target.putBoolean(key, value);
            // A later write to the same id replaces the earlier one, so only the last flag for
            // each id is synced.
            if (key.startsWith("read_")) reads.put(key.substring(5), value);
            return this;
        }
        @Override public Editor remove(String key) { target.remove(key); return this; }
        /**
         * Clearing also drops pending read marks, so a cleared edit pushes nothing to the inbox.
         */
        @Override public Editor clear() { target.clear(); reads.clear(); allBefore = 0L; return this; }

        private void sync() {
            for (Map.Entry<String, Boolean> entry : reads.entrySet())
                AnnouncementInbox.read(context, owner, entry.getKey(), entry.getValue(), 0L);
            if (allBefore > 0L) AnnouncementInbox.read(context, owner, "", true, allBefore);
        }
        /**
         * commit syncs only after the write succeeds, while apply, which reports no result, syncs
         * straight away.
         */
        @Override public boolean commit() { boolean ok = target.commit(); if (ok) sync(); return ok; }
        @Override public void apply() { target.apply(); sync(); }
    }
}
