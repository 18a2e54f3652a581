package id.biz.satset.driver.backend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Foto, nomor, dan label identitas Driver untuk beranda, onboarding, dan dompet. */
public final class DriverIdentity {
    private static final AtomicBoolean refreshing = new AtomicBoolean();

    /**
     * Takes a drivers node, an application (profilePhotoImageBase64) or an Auth account
     * (photoUrl). Returns an https or data:image URL, otherwise "".
     */
    public static String photo(JSONObject profile) {
        for (String key : new String[]{"profilePhotoImageBase64", "photoUrl"}) {
            String photo = FoodOrderData.image(FoodOrderData.text(profile, key));
            if (!photo.isEmpty()) return photo;
        }
        return "";
    }

    /** The assigned driverId only, never the uid, so an unnumbered driver gives "". */
    public static String fromProfile(JSONObject profile) {
        return profile == null ? "" : display(profile.optString("driverId"));
    }

    public static String display(String raw) {
        String value = raw == null ? "" : raw.trim();
        return "null".equals(value) ? "" : value;
    }

    public static String label(SharedPreferences profile) {
        String id = display(profile.getString("driver_id", ""));
        return id.isEmpty() ? "" : "Driver ID : " + id;
    }

    /**
     * Reads drivers/uid again off the main thread and stores it as DriverRuntime.refresh stores
     * the profile. The Runnable runs on the main thread only when the name, label or photo changed,
     * since callers render again from it and call refresh once more. A refresh already running
     * absorbs the call.
     */
    public static void refresh(Activity activity, Runnable changed) {
        if (!refreshing.compareAndSet(false, true)) return;
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            boolean different = false;
            try {
                DriverRuntime runtime = DriverRuntime.get(context);
                SharedPreferences profile = runtime.prefs("driver_profile_v1");
                DriverSession session = DriverSession.get(context);
                String uid = session.uid(); long revision = session.revision();
                JSONObject result = new DriverRepository(context).profile();
                // owner() may wipe the notices cache, whose editor asks the session for its uid, so
                // it runs before this thread holds the session (as DriverRuntime.refresh calls it).
                runtime.owner(uid);
                synchronized (session) {
                    if (!session.matches(uid, revision)) return;
                    String before = identity(profile);
                    runtime.saveProfile(uid, result);
                    different = !identity(profile).equals(before);
                }
            } catch (Exception ignored) {
            } finally {
                refreshing.set(false);
            }
            if (different) new Handler(Looper.getMainLooper()).post(changed);
        }, "SatSet-Driver-Identity").start();
    }

    private static String identity(SharedPreferences profile) throws Exception {
        return profile.getString("name", "") + '\n' + label(profile) + '\n'
                + photo(new JSONObject(profile.getString("raw", "{}")));
    }

    private DriverIdentity() {}
}
