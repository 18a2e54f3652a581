/*
 * Keeps one app-wide driver runtime that runs backend calls on background executors, mirrors the
 * results into per-driver preference caches and tells registered listeners on the main thread when
 * those caches change. Calls made through submit, the periodic refresh and location uploads share
 * one single-thread queue, while order polling and logout each have their own. Each background
 * task captures the session uid and revision first and drops its writes or callback if the session
 * has moved on since. The order snapshot in driver_runtime_v1 drives order notifications,
 * active-order lookup and nearby-customer notices, and owner clears every cache whenever a
 * different uid takes over.
 */
package id.biz.satset.driver.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import id.biz.satset.driver.OrderDetailActivity;
import id.biz.satset.driver.R;
import id.biz.satset.driver.RideActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverRuntime {
    public interface Listener { void changed(); }
    public interface Callback { void result(JSONObject response, String error); }
    public interface Work { JSONObject run(DriverRepository repository) throws Exception; }
    /**
     * Per-driver cache files that owner wipes when the signed-in uid changes; driver_push_v1,
     * driver_nearby_notice_v1 and driver are not in this list, so they survive a change of owner.
     */
    private static final String[] CACHES = {"driver_profile_v1", "driver_wallet_v1", "driver_order_history_v1", "driver_notifications_v1", "driver_auto_boost_v1", "driver_runtime_v1"};
    /**
     * Resource flag that gates order polling and the orders step of refresh; when false, no order
     * data is fetched through those paths.
     */
    public static boolean orderUiReady(Context context) { return context.getResources().getBoolean(R.bool.satset_order_ui_ready); }
    private static DriverRuntime instance;
    final Context context;
    /**
     * io serialises submit, refresh and sendLocation work in arrival order; logout runs on its own
     * thread, so it is not queued behind a long sync.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(), logoutIo = Executors.newSingleThreadExecutor();
    /**
     * Set while a logout is running so a second logout request is refused instead of starting the
     * flow twice.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean();
    private final ExecutorService orderIo = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each flag lets at most one refresh, one order poll and one location upload be in flight;
     * extra calls return at once without queueing.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(), polling = new AtomicBoolean(), sendingLocation = new AtomicBoolean();
    /**
     * Listeners are held weakly so a screen that never calls remove can still be collected; dead
     * references are pruned on every pass.
     */
    private final List<WeakReference<Listener>> listeners = new ArrayList<>();
    private DriverRuntime(Context context) { this.context = context; }
    /**
     * Keeps the application context, not the caller's, so the singleton never holds on to an
     * activity.
     */
    public static synchronized DriverRuntime get(Context context) { if (instance == null) instance = new DriverRuntime(context.getApplicationContext()); return instance; }
    /**
     * Replaces any earlier registration of the same listener and restarts the 30-second sync
     * timer; it does not refresh right away.
     */
    public synchronized void observe(Listener listener) { listeners.removeIf(value -> value.get() == null || value.get() == listener); listeners.add(new WeakReference<>(listener)); main.removeCallbacks(adminSyncTick); main.postDelayed(adminSyncTick, 30000); }
    /**
     * Stops the periodic sync once the last live listener is gone.
     */
    public synchronized void remove(Listener listener) {
        listeners.removeIf(value -> value.get() == null || value.get() == listener);
        if (listeners.isEmpty()) main.removeCallbacks(adminSyncTick);
    }
    private final Runnable adminSyncTick = new Runnable() { @Override public void run() {
        // Checks for live listeners under the lock; with none left, the tick stops without
        // rescheduling, so polling only runs while someone observes.
        synchronized (DriverRuntime.this) { listeners.removeIf(value -> value.get() == null); if (listeners.isEmpty()) return; }
        refresh(); main.postDelayed(this, 30000);
    }};
    /**
     * Runs on the main thread and calls every live listener while holding this object's lock, so
     * listeners should not block.
     */
    private void publish() { main.post(() -> { synchronized (this) { listeners.removeIf(value -> value.get() == null); for (WeakReference<Listener> value : listeners) { Listener listener = value.get(); if (listener != null) listener.changed(); } } }); }
    public SharedPreferences prefs(String name) { return CompatiblePreferences.open(context, name); }
    /**
     * Clears all caches with synchronous commit before recording the new owner, so no read can see
     * one driver's data tagged with another uid. A matching uid returns early, and owner("") after
     * logout only clears when a uid was stored.
     */
    synchronized void owner(String uid) {
        if (uid.equals(prefs("driver_runtime_v1").getString("owner", ""))) return;
        for (String name : CACHES) prefs(name).edit().clear().commit();
        prefs("driver_runtime_v1").edit().putString("owner", uid).commit();
    }
    /**
     * Turns failures into Indonesian user messages: 401 asks for a new login, 400/403/409 pass the
     * server message through, 429 asks to wait, any other status such as 500 yields the generic
     * "HTTP 500" text, and non-HTTP errors such as I/O failures yield the connection hint.
     */
    private static String error(Exception error) {
        if (error instanceof JsonHttp.Failure) {
            int status = ((JsonHttp.Failure) error).status;
            if (status == 401) return "Sesi login perlu diperbarui.";
            if (status == 403 || status == 409 || status == 400) return error.getMessage();
            if (status == 429) return "Terlalu banyak permintaan. Coba kembali nanti.";
            return "Server belum mengonfirmasi tindakan (HTTP " + status + ").";
        }
        // State and argument exceptions carry messages meant for the user, like the
        // missing-session message in submit, so they are shown as they are.
        if (error instanceof IllegalStateException || error instanceof IllegalArgumentException) return error.getMessage();
        return "Belum tersinkron. Periksa koneksi dan coba lagi.";
    }
    /**
     * Runs work on the io queue after binding the cache owner to the current uid, then posts the
     * result or mapped error to callback on the main thread.
     */
    public void submit(Work work, Callback callback) {
        io.execute(() -> {
            String uid = ""; long revision = -1; JSONObject result = null; String failure = null; DriverSession session = null;
            try {
                session = DriverSession.get(context); uid = session.uid(); revision = session.revision();
                // An empty uid means no session, so work never runs and the callback gets this
                // message.
                if (uid.isEmpty()) throw new IllegalStateException("Masuk melalui APK Driver lama terlebih dahulu, lalu pasang pembaruan ini untuk memulihkan sesi Anda.");
                owner(uid); result = work.run(new DriverRepository(context));
                // If the session changed while work ran, the task returns before posting, so the
                // callback is not called at all.
                if (!session.matches(uid, revision)) return;
            } catch (Exception error) { failure = error(error); }
            // Effectively final copies are needed because the lambda below cannot capture the
            // reassigned locals.
            DriverSession publishedSession = session; long publishedRevision = revision; String publishedUid = uid; JSONObject publishedResult = result; String publishedFailure = failure;
            main.post(() -> {
                if (callback == null) return;
                // Checked again on the main thread: a revision bump, or a captured uid that no
                // longer matches, between the post and its execution drops the callback.
                if (publishedSession != null && (publishedSession.revision() != publishedRevision || !publishedUid.isEmpty() && !publishedSession.matches(publishedUid, publishedRevision))) return;
                callback.result(publishedResult, publishedFailure);
            });
        });
    }
    /**
     * Full sync: profile first, then mode, wallet, orders and notifications, each recorded in a
     * SyncReport; the finally clause always clears the syncing flag and publishes, even on early
     * return.
     */
    public void refresh() {
        if (!syncing.compareAndSet(false, true)) return;
        io.execute(() -> {
            String uid = ""; long revision = -1; DriverSession session = null; SyncReport report = null;
            try {
                session = DriverSession.get(context); uid = session.uid(); revision = session.revision();
                // Without a signed-in uid the caches are cleared and nothing is fetched.
                if (uid.isEmpty()) { owner(""); return; }
                owner(uid); DriverRepository repository = new DriverRepository(context);
                // The report starts from the stored sync_details JSON, so it builds on the
                // previous run's entries.
                report = new SyncReport(prefs("driver_runtime_v1").getString("sync_details", "{}"));
                JSONObject result;
                // A profile failure is recorded and rethrown, ending the whole run in the outer
                // catch; later steps catch their own errors and the run continues.
                try { result = repository.profile(); } catch (Exception profileError) { report.record("profile", System.currentTimeMillis(), error(profileError)); throw profileError; }
                if (!session.matches(uid, revision)) return;
                // The session check is repeated while holding the session's monitor so the write
                // and the check see the same session state.
                synchronized (session) { if (!session.matches(uid, revision)) return; saveProfile(uid, result); }
                report.record("profile", System.currentTimeMillis(), null);
                try {
                    result = repository.acceptanceMode();
                    synchronized (session) { if (!session.matches(uid, revision)) return; saveMode(uid, result); }
                    report.record("mode", System.currentTimeMillis(), null);
                } catch (Exception modeError) { report.record("mode", System.currentTimeMillis(), error(modeError)); }
                try {
                    result = repository.walletAndHistory();
                    synchronized (session) { if (!session.matches(uid, revision)) return; saveWallet(uid, result); }
                    report.record("wallet", System.currentTimeMillis(), null);
                } catch (Exception walletError) { report.record("wallet", System.currentTimeMillis(), error(walletError)); }
                // Orders are fetched only when the order UI flag is on; otherwise that step is
                // skipped and never recorded.
                if (orderUiReady(context)) try {
                    result = repository.orders();
                    synchronized (session) { if (!session.matches(uid, revision)) return; saveOrders(uid, result); }
                    report.record("orders", System.currentTimeMillis(), null);
                } catch (Exception ordersError) { report.record("orders", System.currentTimeMillis(), error(ordersError)); }
                try {
                    result = repository.notifications();
                    synchronized (session) { if (!session.matches(uid, revision)) return; saveNotifications(uid, result); }
                    report.record("notifications", System.currentTimeMillis(), null);
                } catch (Exception notificationsError) { report.record("notifications", System.currentTimeMillis(), error(notificationsError)); }
                synchronized (session) {
                    if (!session.matches(uid, revision)) return;
                    // A partial run stores a retry message in error; only a complete report
                    // advances last_sync, while last_attempt moves on every run.
                    SharedPreferences.Editor editor = prefs("driver_runtime_v1").edit().putString("sync_details", report.json()).putLong("last_attempt", System.currentTimeMillis()).putString("error", report.complete() ? "" : "Sebagian data belum tersinkron. Pembaruan akan dicoba kembali.");
                    if (report.complete()) editor.putLong("last_sync", System.currentTimeMillis());
                    editor.apply();
                }
            } catch (Exception error) {
                // The outer failure is saved only if the session is unchanged, so a stale error
                // never lands in the next driver's cache.
                if (session != null && session.matches(uid, revision)) {
                    SharedPreferences.Editor editor = prefs("driver_runtime_v1").edit().putString("error", error(error)).putLong("last_attempt", System.currentTimeMillis());
                    if (report != null) editor.putString("sync_details", report.json());
                    editor.apply();
                }
            }
            finally { syncing.set(false); publish(); }
        });
    }
    /**
     * Lightweight order-only poll on its own executor; failures go to order_error, which the next
     * successful saveOrders removes.
     */
    public void pollOrders() {
        if (!orderUiReady(context)) return;
        if (!polling.compareAndSet(false, true)) return;
        orderIo.execute(() -> { try {
            DriverSession session = DriverSession.get(context); String uid = session.uid(); long revision = session.revision(); if (uid.isEmpty()) return;
            JSONObject result = new DriverRepository(context).orders();
            // owner runs inside the session lock before saving, so a switch of uid clears old
            // caches before the new orders land.
            synchronized (session) { if (!session.matches(uid, revision)) return; owner(uid); saveOrders(uid, result); }
        } catch (Exception error) {
            prefs("driver_runtime_v1").edit().putString("order_error", error(error)).apply();
        } finally { polling.set(false); publish(); } });
    }
    /**
     * Writes the profile cache; active needs approval and no disable flag, e.g. status "active"
     * with suspended true gives active false.
     */
    void saveProfile(String uid, JSONObject profile) {
        // approvalStatus wins over status; either is upper-cased so "Approved" matches the pattern
        // below.
        String status = profile.optString("approvalStatus", profile.optString("status")).toUpperCase(Locale.ROOT);
        boolean approved = profile.optBoolean("approved") || profile.optBoolean("verified") || status.matches("APPROVED|ACTIVE|VERIFIED");
        boolean disabled = profile.optBoolean("disabled") || profile.optBoolean("adminDisabled") || profile.optBoolean("suspended") || profile.optBoolean("suspended419");
        prefs("driver_profile_v1").edit()
            .putString("owner", uid).putString("name", profile.optString("name", profile.optString("driverName"))).putString("driver_id", profile.optString("driverId", uid))
            .putBoolean("active", approved && !disabled).putBoolean("online", profile.optBoolean("online"))
            .putString("raw", profile.toString()).putLong("synced_at", System.currentTimeMillis()).apply();
        // Also stores the uid in the plain driver preferences, which logout clears separately.
        prefs("driver").edit().putString("uid", uid).apply();
    }
    /**
     * enabled is true only for the exact mode string "automatic"; confirmed marks that the server
     * answered.
     */
    private void saveMode(String uid, JSONObject result) {
        prefs("driver_auto_boost_v1").edit().putString("owner", uid).putBoolean("confirmed", true)
            .putString("mode", result.optString("mode")).putBoolean("enabled", "automatic".equals(result.optString("mode")))
            .putBoolean("locked", result.optBoolean("locked")).putString("raw", result.toString()).apply();
    }
    /**
     * Wallet data comes from result.profile and history from result.orders; either part may be
     * absent and is then left untouched.
     */
    private void saveWallet(String uid, JSONObject result) throws Exception {
        JSONObject profile = result.optJSONObject("profile");
        if (profile != null) {
            // verified copies the active flag already saved by saveProfile, so it depends on the
            // profile having been saved first.
            SharedPreferences.Editor editor = prefs("driver_wallet_v1").edit().putString("owner", uid).putBoolean("profile_known", true).putBoolean("verified", prefs("driver_profile_v1").getBoolean("active", false));
            Object balance = profile.opt("commissionBalance");
            // Only whole numbers count as a known balance: 15000 is stored, 15000.5 gives
            // doubleValue 15000.5 and longValue 15000, so the balance is removed and marked
            // unknown.
            boolean knownBalance = balance instanceof Number && ((Number) balance).doubleValue() == ((Number) balance).longValue();
            editor.putBoolean("balance_known", knownBalance);
            if (knownBalance) editor.putLong("balance", ((Number) balance).longValue()); else editor.remove("balance");
            JSONObject transactions = profile.optJSONObject("commissionTransactions");
            if (transactions != null) {
                JSONArray entries = new JSONArray(); java.util.Iterator<String> keys = transactions.keys();
                // Ids starting with deposit_ become deposits, all others commissions; getLong
                // throws on a missing amount, which aborts the whole wallet save.
                while (keys.hasNext()) { String id = keys.next(); JSONObject entry = transactions.optJSONObject(id); if (entry == null) continue; entries.put(new JSONObject().put("id", id).put("title", entry.optString("title")).put("amount", entry.getLong("amount")).put("timestamp", entry.optLong("createdAt")).put("type", id.startsWith("deposit_") ? "deposit" : "commission")); }
                editor.putBoolean("transactions_known", true).putString("transactions", entries.toString());
            }
            editor.apply();
        }
        JSONObject orders = result.optJSONObject("orders"); if (orders != null) saveHistory(uid, orders);
    }
    /**
     * Returns the first key holding a non-empty string; numbers, nulls and empty strings are
     * skipped, and "" comes back if none match.
     */
    static String text(JSONObject object, String... keys) {
        for (String key : keys) { Object value = object.opt(key); if (value instanceof String && !((String) value).isEmpty()) return (String) value; }
        return "";
    }
    /**
     * Maps the service text to a label, e.g. "food_delivery" becomes Food; a muslimah variant wins
     * over everything else and unmatched text falls back to Ride.
     */
    public static String service(JSONObject order) {
        String value = text(order, "displayService659", "service", "serviceType").toLowerCase(Locale.ROOT);
        if (value.contains("muslimah") || "muslimah".equals(order.optString("serviceVariant659"))) return "Muslimah";
        if (value.contains("food")) return "Food";
        if (value.contains("express")) return "Express";
        return "Ride";
    }
    /**
     * Rebuilds the history list from scratch for terminal orders of this driver, where driverUid
     * is preferred and driverId used only when it is absent.
     */
    private void saveHistory(String uid, JSONObject orders) throws Exception {
        JSONArray entries = new JSONArray(); java.util.Iterator<String> keys = orders.keys();
        while (keys.hasNext()) {
            String id = keys.next(); JSONObject order = orders.optJSONObject(id); if (order == null || !uid.equals(order.optString("driverUid", order.optString("driverId"))) || !OrderCommands.terminal(order)) continue;
            // Without a numeric driverIncome the fare shows "—" and amount is JSON null; 25000 is
            // shown as "Rp25.000" with Indonesian grouping.
            Object income = order.opt("driverIncome"); boolean knownFare = income instanceof Number;
            entries.put(new JSONObject().put("id", id).put("service", service(order))
                .put("timestamp", order.optLong("completedAt", order.optLong("cancelledAt", order.optLong("updatedAt", order.optLong("createdAt")))))
                .put("customer", text(order, "customerName", "recipientName"))
                .put("pickup", text(order, "pickupAddress", "from", "merchantAddress"))
                .put("destination", text(order, "destinationAddress", "to", "deliveryAddress"))
                .put("payment", text(order, "payment", "paymentMethod"))
                .put("fare", knownFare ? "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(((Number) income).longValue()) : "—")
                .put("amount", knownFare ? ((Number) income).longValue() : JSONObject.NULL).put("status", order.optString("status").matches("(?i)COMPLETED|DELIVERED|DONE|FINISHED|SELESAI") ? "Selesai" : "Dibatalkan"));
        }
        // The list replaces the previous history in full, so orders missing from this payload
        // disappear from it.
        prefs("driver_order_history_v1").edit().putString("owner", uid).putString("entries", entries.toString()).apply();
    }
    /**
     * Compares the new orders with the stored snapshot to raise notifications, then replaces the
     * snapshot and the active order id.
     */
    private synchronized void saveOrders(String uid, JSONObject orders) throws Exception {
        SharedPreferences previousState = prefs("driver_runtime_v1"); JSONObject previous = new JSONObject(previousState.getString("orders", "{}"));
        String active = ""; java.util.Iterator<String> keys = orders.keys();
        while (keys.hasNext()) {
            String id = keys.next(); JSONObject order = orders.optJSONObject(id); if (order == null) continue;
            // The cancel id uses the same hashCode as notifyOrder, so a finished order assigned to
            // this driver loses its pending notification.
            if (OrderCommands.terminal(order)) { if (uid.equals(order.optString("driverUid", order.optString("driverId")))) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode()); continue; }
            boolean mine = uid.equals(order.optString("driverUid", order.optString("driverId")));
            JSONObject offer = order.optJSONObject("dispatchOffer445");
            // An order counts as an invitation only when it is not already assigned to this driver
            // and carries a dispatchOffer445 object.
            boolean offered = !mine && offer != null;
            if (!mine && !offered) continue;
            if (mine) active = id;
            // The value compared is the status for own orders and the offerId for offers, e.g.
            // offerId "A" then "B" notifies again, while an unchanged status stays silent.
            JSONObject old = previous.optJSONObject(id); String status = mine ? order.optString("status") : offer.optString("offerId"); String oldStatus = old == null ? "" : uid.equals(old.optString("driverUid", old.optString("driverId"))) ? old.optString("status") : old.optJSONObject("dispatchOffer445") == null ? "" : old.getJSONObject("dispatchOffer445").optString("offerId");
            if (!status.equals(oldStatus)) notifyOrder(id, order, offered);
        }
        // active_order ends as the last own non-terminal order in key order, or empty when there
        // is none.
        previousState.edit().putString("orders", orders.toString()).putLong("orders_checked_at", System.currentTimeMillis()).putString("active_order", active).remove("order_error").apply();
        saveHistory(uid, orders);
    }
    /**
     * Category must be Pesanan, Akun or Lainnya; otherwise a type containing ORDER, such as
     * "new_order", gives Pesanan and anything else Lainnya.
     */
    private void saveNotifications(String uid, JSONObject source) throws Exception {
        JSONArray entries = new JSONArray(); java.util.Iterator<String> keys = source.keys();
        while (keys.hasNext()) { String id = keys.next(); JSONObject item = source.optJSONObject(id); if (item == null) continue; String category = text(item, "category"); if (!category.matches("Pesanan|Akun|Lainnya")) category = text(item, "type").toUpperCase(Locale.ROOT).contains("ORDER") ? "Pesanan" : "Lainnya"; entries.put(new JSONObject().put("id", id).put("category", category).put("title", text(item, "title")).put("body", text(item, "body", "message", "description")).put("timestamp", item.optLong("createdAt", item.optLong("timestamp"))).putOpt("orderId", item.opt("orderId")).putOpt("data", item.opt("data"))); }
        prefs("driver_notifications_v1").edit().putString("owner", uid).putString("entries", entries.toString()).apply();
    }
    private void notifyOrder(String id, JSONObject order, boolean invitation) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call on API 26 and later; recreating an existing channel
        // does not reset what the user changed.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("satset_orders", "Pesanan SatSet", NotificationManager.IMPORTANCE_HIGH));
        Intent detail = detail(context, id, order);
        // Using the order hash as request code gives each order its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), detail, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "satset_orders") : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.satset_notification).setContentTitle(invitation ? "Pesanan SatSet masuk" : "Pesanan SatSet " + order.optString("status")).setContentText(service(order) + " • " + text(order, "from", "pickupAddress")).setContentIntent(pending).setAutoCancel(true).setCategory(Notification.CATEGORY_TRANSPORT);
        // A SecurityException from notify is ignored, so a failed notification does not abort
        // saveOrders.
        try { manager.notify(id.hashCode(), builder.build()); } catch (SecurityException ignored) {}
    }
    /**
     * Opens RideActivity for orders RideFlow supports, otherwise OrderDetailActivity; unlike
     * history, the fare here comes from the fare key.
     */
    public static Intent detail(Context context, String id, JSONObject order) {
        return new Intent(context, RideFlow.supported(order) ? RideActivity.class : OrderDetailActivity.class).putExtra("orderId", id)
            .putExtra("service", service(order)).putExtra("customer", text(order, "customerName", "recipientName"))
            .putExtra("pickup", text(order, "pickupAddress", "from", "merchantAddress")).putExtra("destination", text(order, "destinationAddress", "to"))
            .putExtra("payment", text(order, "payment", "paymentMethod")).putExtra("fare", order.has("fare") ? "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(order.optLong("fare")) : "—").putExtra("stage", order.optString("status"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    /**
     * Each setter saves the server reply into the caches under the current uid and publishes from
     * the io thread, before submit delivers the callback.
     */
    public void acceptance(boolean enabled, Callback callback) { submit(repository -> { JSONObject result = repository.setAcceptanceMode(enabled); saveMode(DriverSession.get(context).uid(), result); publish(); return result; }, callback); }
    public void servicePreference(String service, boolean enabled, Callback callback) { submit(repository -> { JSONObject result = repository.setServicePreference(service, enabled); saveProfile(DriverSession.get(context).uid(), result); publish(); return result; }, callback); }
    /**
     * Going online calls enableRide, while going offline calls setOnline(false).
     */
    public void online(boolean enabled, Callback callback) { submit(repository -> { JSONObject result = enabled ? repository.enableRide() : repository.setOnline(false); saveProfile(DriverSession.get(context).uid(), result); publish(); return result; }, callback); }
    /**
     * elapsedRealtime of the last nearby notice sent; 0 means none yet this process.
     */
    private long lastNearbyAttempt;
    public void sendLocation(android.location.Location fix) {
        // Fixes that arrive while an upload is in flight are dropped, not queued.
        if (fix == null || !sendingLocation.compareAndSet(false, true)) return;
        // Works on a copy so later changes to the caller's Location cannot affect the background
        // upload.
        android.location.Location copy = new android.location.Location(fix);
        io.execute(() -> { try {
            // Uploads only while the cached profile is online or an active order id is cached.
            if (prefs("driver_profile_v1").getBoolean("online", false) || !prefs("driver_runtime_v1").getString("active_order", "").isEmpty()) {
                DriverRepository repository = new DriverRepository(context);
                // A missing accuracy is sent as 1000, and missing bearing or speed as NaN.
                repository.location(copy.getLatitude(), copy.getLongitude(), copy.hasAccuracy() ? copy.getAccuracy() : 1000, copy.hasBearing() ? copy.getBearing() : Float.NaN, copy.hasSpeed() ? copy.getSpeed() : Float.NaN, copy.getTime());
                maybeNearbyNotice(repository, copy);
            }
        } catch (Exception ignored) {} finally { sendingLocation.set(false); } });
    }

    private void maybeNearbyNotice(DriverRepository repository, android.location.Location fix) throws Exception {
        // Needs an accuracy value and a fix that NearbyCustomerNotice accepts for its age and
        // accuracy.
        if (!fix.hasAccuracy() || !NearbyCustomerNotice.validFix(System.currentTimeMillis() - fix.getTime(), fix.getAccuracy())) return;
        long now = SystemClock.elapsedRealtime();
        // At most one notice per 30 s: last at 100000 and now 120000 gives 20000, so it skips.
        if (lastNearbyAttempt > 0 && now - lastNearbyAttempt < 30000L) return;
        String uid = DriverSession.get(context).uid(); SharedPreferences state = prefs("driver_runtime_v1");
        // The cached orders must belong to the current uid, or they are ignored.
        if (!uid.equals(state.getString("owner", ""))) return;
        JSONObject orders = new JSONObject(state.getString("orders", "{}")); SharedPreferences record = prefs("driver_nearby_notice_v1");
        java.util.Iterator<String> keys = orders.keys();
        while (keys.hasNext()) {
            String id = keys.next(); JSONObject order = orders.optJSONObject(id);
            if (order == null || !NearbyCustomerNotice.eligible(order, uid)) continue;
            // The key uid:id records each order once per driver; it is written only after
            // nearbyNotice returns, so a failed call is retried after the 30 s window.
            String key = uid + ":" + id; if (record.getBoolean(key, false)) continue;
            double[] target = NearbyCustomerNotice.target(order);
            if (!NearbyCustomerNotice.near(NearbyCustomerNotice.meters(fix.getLatitude(), fix.getLongitude(), target[0], target[1]))) continue;
            lastNearbyAttempt = now; repository.nearbyNotice(id, fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), fix.getTime());
            record.edit().putBoolean(key, true).apply();
            // Stops after the first notice, so one fix sends at most one notice.
            return;
        }
    }

    /**
     * Returns the preferred or chosen active order from the snapshot, or an empty object on any
     * failure.
     */
    public JSONObject cachedActiveOrder(String preferredOrderId) {
        try {
            String uid = DriverSession.get(context).uid();
            SharedPreferences state = prefs("driver_runtime_v1");
            long checkedAt = System.currentTimeMillis() - state.getLong("orders_checked_at", 0);
            // The snapshot must be owned by this uid and checked within 120 s; 90 s old passes,
            // 150 s or a future timestamp gives an empty object.
            if (uid.isEmpty() || !uid.equals(state.getString("owner", "")) || checkedAt < 0 || checkedAt > 120000) return new JSONObject();
            return ActiveOrderSelector.choose(new JSONObject(state.getString("orders", "{}")), uid, preferredOrderId);
        } catch (Exception ignored) { return new JSONObject(); }
    }
    /**
     * The token is stored as pending with registered false before the call; only a successful
     * registration flips the flag and records the owner, and the result is not delivered anywhere.
     */
    public void token(String token) { prefs("driver_push_v1").edit().putString("pending", token).putBoolean("registered", false).apply(); submit(repository -> { repository.registerPush(token, true); prefs("driver_push_v1").edit().putBoolean("registered", true).putString("owner", DriverSession.get(context).uid()).apply(); return new JSONObject(); }, null); }
    /**
     * Runs LogoutFlow on its own executor; the callback gets an empty object on success or null
     * with a message on failure.
     */
    public void logout(Callback callback) {
        // A second logout while one runs gets an immediate error on the main thread.
        if (!loggingOut.compareAndSet(false, true)) { main.post(() -> { if (callback != null) callback.result(null, "Proses keluar masih berjalan."); }); return; }
        logoutIo.execute(() -> {
            String failure = null;
            try {
                DriverSession session = DriverSession.get(context);
                LogoutFlow.run(new LogoutFlow.Steps() {
                    @Override public String owner() throws Exception { return session.uid(); }
                    @Override public JSONObject orders() throws Exception { return new DriverRepository(context).ownOrders(); }
                    @Override public void offline() throws Exception { saveProfile(session.uid(), new DriverRepository(context).setOnline(false)); }
                    // Unregisters the token stored as pending, which token() wrote, whether or not
                    // it was ever registered.
                    @Override public void unregister() throws Exception { String token = prefs("driver_push_v1").getString("pending", ""); if (!token.isEmpty()) new DriverRepository(context).registerPush(token, false); }
                    // Ends the session, wipes the per-driver caches through owner(""), drops the
                    // stored uid and stops the tracking service.
                    @Override public void clear() throws Exception {
                        session.logout();
                        DriverRuntime.this.owner(""); prefs("driver").edit().remove("uid").apply();
                        context.stopService(new Intent(context, DriverTrackingService.class));
                    }
                });
            } catch (Exception error) { failure = error(error); } finally { loggingOut.set(false); }
            // publish runs on success and failure alike, so observers redraw from the cleared
            // caches.
            publish(); String result = failure; main.post(() -> { if (callback != null) callback.result(result == null ? new JSONObject() : null, result); });
        });
    }
}
