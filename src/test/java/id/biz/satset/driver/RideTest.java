/*
 * Runs the ride screen, RideActivity, for an approved driver who has gone online, with Host.stub
 * placing orders and posting chat messages as the customer. Static helpers build the online
 * driver, place or accept orders, open the screen from an order intent, deliver GPS fixes and read
 * stored orders. The tests tap through offer, pickup, waiting, trip, payment, rating, rejection,
 * cancellation, wait mode, chat, navigation and calls, then check the stored order.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.OrderCommands.Action;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: the ride screen (RideActivity) for an approved, online driver, with the stand-in playing the customer.
 * The wait clocks follow the wall clock (the app's classes are not Robolectric's), so no test waits on them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    @Test public void rideFromOfferToPaymentPageAndRating() throws Exception {
        String uid = onlineDriver(app, "Laki-laki");
        JSONObject placed = order(uid, new JSONObject().put("service", "ride"));
        String id = placed.getString("orderId");
        Activity activity = open(id, placed.getJSONObject("order"));
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        // The offer countdown should read between 01:00 and 02:59, matched against the whole text
        // of some TextView.
        assertNotNull(matching(activity, "0[12]:\\d\\d"));
        Host.tap(activity, "Terima Pesanan");
        Host.await("to pickup", () -> Host.shows(activity, "Menuju Pelanggan"));
        // This fix away from the pickup brings up the route; the next one, about 11 m from the
        // pickup at -7.7925, 110.3658, makes the arrival button appear.
        fix(-7.7990, 110.3650);
        Host.await("Valhalla route", () -> Host.shows(activity, "Rute Valhalla • estimasi perjalanan"));
        fix(-7.7926, 110.3658);
        Host.await("arrival near the pickup", () -> Host.shows(activity, "Sudah Tiba di Lokasi"));
        Host.tap(activity, "Sudah Tiba di Lokasi");
        Host.await("waiting", () -> Host.shows(activity, "Menunggu Pelanggan…"));
        // The pickup wait starts between 04:00 and 05:59; extending by five minutes gives 09:xx or
        // 10:xx, so 04:58 becomes 09:58 and 05:00 becomes 10:00.
        assertNotNull(matching(activity, "0[45]:\\d\\d"));
        Host.tap(activity, "Perpanjang Waktu (+5 Menit)");
        assertNotNull(matching(activity, "(09|10):\\d\\d"));
        Host.tap(activity, "Pelanggan Sudah Naik\nMulai Perjalanan");
        Host.await("trip", () -> Host.shows(activity, "Selesaikan Perjalanan"));
        Host.tap(activity, "Selesaikan Perjalanan");
        Host.tap(activity, "Ya, Selesaikan");
        Host.await("payment page", () -> Host.shows(activity, "Pendapatan bersih Anda"));
        // The distance shown is the order's distance of 1.1, written with a decimal comma.
        assertTrue("the trip's distance, not the pickup road's", Host.shows(activity, "± 1,1 km"));
        // A fare of 15000 minus a driverCommission of 3000 gives the net Rp 12.000; the commission
        // shows as Rp 3.000, next to the payment method.
        assertTrue(Host.shows(activity, "Rp 12.000") && Host.shows(activity, "Rp 3.000") && Host.shows(activity, "Tunai"));
        Host.tap(activity, "Selesai");
        Host.tap(activity, "Kirim Penilaian");
        // Sending without stars is refused with a toast and keeps the rating screen open.
        assertEquals("Pilih penilaian bintang terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        view(activity.getWindow().getDecorView(), RatingBar.class).setRating(5);
        Host.tap(activity, "Ramah");
        Host.type(activity, "Contoh: Pelanggan ramah dan kooperatif.", "Tepat di titik jemput");
        Host.tap(activity, "Kirim Penilaian");
        Host.await("rating sent", activity::isFinishing);
        JSONObject stored = data("orders/" + id);
        assertEquals("COMPLETED", stored.getString("status"));
        assertEquals(5, stored.getJSONObject("customerReview664").getInt("stars"));
        // The chosen tag and the typed comment are joined with a period and a space.
        assertEquals("Ramah. Tepat di titik jemput", stored.getJSONObject("customerReview664").getString("comment"));
    }

    @Test public void anExpiredOfferIsRefusedAndALiveOneRejected() throws Exception {
        String uid = onlineDriver(app, "Laki-laki");
        // offerSeconds 5 makes the offer expire soon enough for the test to wait it out.
        JSONObject late = order(uid, new JSONObject().put("service", "bike").put("offerSeconds", 5));
        Activity first = open(late.getString("orderId"), late.getJSONObject("order"));
        Host.await("offer", () -> Host.shows(first, "Terima Pesanan"));
        // Sleeps until 300 ms after the offer's expiresAt; Math.max keeps the argument
        // non-negative, because Thread.sleep throws on a negative value.
        Thread.sleep(Math.max(0, late.getJSONObject("order").getJSONObject("dispatchOffer445").getLong("expiresAt") - System.currentTimeMillis() + 300));
        Host.tap(first, "Terima Pesanan");
        Host.await("refusal", () -> "Penawaran sudah kedaluwarsa.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused accept leaves the offer on screen.
        assertTrue(Host.shows(first, "Terima Pesanan"));
        JSONObject live = order(uid, new JSONObject().put("service", "ride"));
        Activity second = open(live.getString("orderId"), live.getJSONObject("order"));
        Host.await("offer", () -> Host.shows(second, "Tolak Pesanan"));
        Host.tap(second, "Tolak Pesanan");
        Host.await("rejected", second::isFinishing);
        JSONObject stored = data("orders/" + live.getString("orderId"));
        // Rejecting removes the offer and any assigned driver from the order and records the
        // rejection under this uid.
        assertFalse(stored.has("dispatchOffer445") || stored.has("driverUid"));
        assertTrue(stored.getJSONObject("dispatchRejections445").has(uid));
    }

    @Test public void cancellingNeedsAReason() throws Exception {
        String uid = onlineDriver(app, "Laki-laki");
        // The order is already accepted, so the screen opens on the way to pickup with the cancel
        // button.
        String id = accepted(uid, new JSONObject().put("service", "ride"));
        Activity activity = open(id, data("orders/" + id));
        Host.await("to pickup", () -> Host.shows(activity, "Batalkan Pesanan"));
        Host.tap(activity, "Batalkan Pesanan");
        Host.tap(activity, "Lanjutkan");
        assertTrue(Host.shows(activity, "Alasan Pembatalan"));
        Host.tap(activity, "Alasan lainnya");
        Host.tap(activity, "Lanjutkan");
        Host.type(activity, "Tuliskan alasan pembatalan", "ban");
        Host.tap(activity, "Lanjutkan");
        // Three letters fail the five-character minimum; the error sits on the field, found here
        // by the text it holds.
        assertEquals("Tuliskan alasan minimal 5 karakter.", String.valueOf(((TextView) Host.find(Host.root(activity), "ban")).getError()));
        Host.type(activity, "Tuliskan alasan pembatalan", "Ban motor bocor");
        Host.tap(activity, "Lanjutkan");
        Host.tap(activity, "Ya, Batalkan");
        Host.await("cancelled", () -> Host.shows(activity, "Pesanan telah berakhir: CANCELLED"));
        assertEquals("Ban motor bocor", data("orders/" + id).getString("cancelReason"));
    }

    @Test public void waitModeHoldsTheTripUntilResumed() throws Exception {
        String uid = onlineDriver(app, "Laki-laki");
        // The order is accepted, then marked arrived at pickup and departed, so the screen opens
        // mid-trip.
        String id = accepted(uid, new JSONObject().put("service", "ride"), Action.ARRIVE_PICKUP, Action.DEPART);
        Activity activity = open(id, data("orders/" + id));
        Host.await("trip", () -> Host.shows(activity, "Mode Tunggu"));
        Host.tap(activity, "Mode Tunggu");
        Host.await("wait mode", () -> Host.shows(activity, "Mode Tunggu Berjalan"));
        assertTrue(data("orders/" + id).getJSONObject("waitMode121").getBoolean("active"));
        // Back is blocked while waiting: a toast says how to resume, and the finish button stays
        // hidden.
        activity.onBackPressed();
        assertEquals("Klik Lanjutkan Perjalanan untuk menghentikan mode tunggu.", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.shows(activity, "Selesaikan Perjalanan"));
        // Sleeps past one second so the wait session records a total of at least one second.
        Thread.sleep(1_100);
        Host.tap(activity, "Lanjutkan Perjalanan");
        Host.await("trip again", () -> Host.shows(activity, "Selesaikan Perjalanan"));
        JSONObject wait = data("orders/" + id).getJSONObject("waitMode121");
        assertFalse(wait.getBoolean("active"));
        assertTrue(wait.getLong("totalSeconds") >= 1 && wait.getString("sessionId").startsWith("driver-"));
    }

    @Test public void chatWithPhotoOpensTheCallAndRouteLeadsToNavigation() throws Exception {
        String uid = onlineDriver(app, "Laki-laki");
        String id = accepted(uid, new JSONObject().put("service", "ride"));
        Activity activity = open(id, data("orders/" + id));
        Host.await("to pickup", () -> Host.shows(activity, "Menuju Pelanggan"));
        fix(-7.7990, 110.3650);
        Host.await("Valhalla route", () -> Host.shows(activity, "Rute Valhalla • estimasi perjalanan"));
        // The route distance from this fix to the pickup point.
        assertTrue(Host.shows(activity, "± 0,73 km"));
        Host.tap(activity, "Navigasi");
        Host.tap(activity, "Google Maps");
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // Navigation targets the pickup coordinates that order puts in every order.
        assertTrue(maps.getDataString().contains("destination=-7.7925,110.3658"));
        Host.tap(activity, "Navigasi");
        Host.tap(activity, "Navigasi SatSet");
        assertTrue(Host.shows(activity, "Navigasi ke titik jemput"));
        Host.tap(activity, "Akhiri");

        Host.tap(activity, "Telepon");
        // At this stage the call button is expected to be refused with this toast.
        Host.await("call refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Telepon belum dibuka oleh server."));
        Host.tap(activity, "Chat");
        // Posts a customer message for this order, then idles six seconds before waiting for it to
        // appear.
        Host.stub("chat", new JSONObject().put("orderId", id).put("message", "Saya di depan apotek"));
        Host.idle(6_000);
        Host.await("customer's message", () -> Host.shows(activity, "Saya di depan apotek"));
        Host.tap(activity, "Lampiran");
        Host.tap(activity, "Kamera");
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.rgb(30, 120, 200));
        // Answers the camera with a thumbnail in the data extra, as a capture without an output
        // URI returns it.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        Host.await("photo preview", () -> Host.shows(activity, "Gunakan foto"));
        Host.tap(activity, "Gunakan foto");
        Host.type(activity, "Ketik pesan di sini…", "Saya di motor biru");
        Host.tap(activity, "Kirim pesan");
        Host.await("sent photo shown", () -> Host.shows(activity, "Foto percakapan"));
        JSONObject messages = data("orders/" + id + "/messages");
        JSONObject mine = null;
        // Keeps the last stored message whose senderUid is this driver's.
        for (String key : messages.keySet()) if (uid.equals(messages.getJSONObject(key).optString("senderUid"))) mine = messages.getJSONObject(key);
        assertTrue(mine.getString("image").startsWith("data:image/jpeg;base64,"));
        // Clears the intents started earlier, such as the maps one, so the next started activity
        // is the dialer.
        shadowOf(app).clearNextStartedActivities();
        Host.tap(activity, "Telepon pelanggan");
        Host.await("dialer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed number is the customerPhone that order puts in every placed order.
        assertEquals("tel:081234567890", dial.getDataString());
    }

    // ------------------------------------------------------------------ the run's parties and device

    /** An approved driver (Host.approvedDriver) who went online as home's activate does. */
    static String onlineDriver(Application app, String gender) throws Exception {
        String uid = Host.approvedDriver(app, gender);
        // A one-element array lets the callback hand out its outcome, either 'online' or the
        // error, and the await polls until it is set.
        String[] outcome = new String[1];
        DriverRuntime.get(app).online(true, (result, error) -> outcome[0] = error == null ? "online" : error);
        Host.await("online", () -> outcome[0] != null);
        // Comparing against 'online' puts any error text into the failure message.
        assertEquals("online", outcome[0]);
        return uid;
    }

    /** The customer places an order in Yogyakarta, offered to the driver. */
    static JSONObject order(String uid, JSONObject extra) throws Exception {
        JSONObject body = new JSONObject().put("offerTo", uid).put("customerName", "Rina").put("customerPhone", "081234567890")
                .put("pickupAddress", "Jl. Malioboro 1").put("pickupLat", -7.7925).put("pickupLng", 110.3658)
                .put("destinationAddress", "Tugu Yogyakarta").put("destinationLat", -7.7829).put("destinationLng", 110.3671)
                .put("distance", 1.1).put("fare", 15000).put("customerTotal", 17000).put("customerServiceFee", 2000)
                .put("driverCommission", 3000).put("paymentMethod", "Tunai");
        // Keys in extra replace or add to the base body, such as service or offerSeconds; the
        // reply carries orderId and order.
        for (String key : extra.keySet()) body.put(key, extra.get(key));
        return Host.stub("order", body);
    }

    /** An order the driver already took (and moved on) through the app's own commands. */
    static String accepted(String uid, JSONObject extra, Action... then) throws Exception {
        String id = order(uid, extra).getString("orderId");
        Application app = RuntimeEnvironment.getApplication();
        // The commands run one at a time through Host.off: ACCEPT first, then the given actions in
        // order.
        Host.off(() -> { new DriverRepository(app).command(id, Action.ACCEPT, null); return null; });
        for (Action action : then) Host.off(() -> new DriverRepository(app).command(id, action, null));
        return id;
    }

    /** Opens the order as its notification or the home screen does. */
    static Activity open(String id, JSONObject order) {
        // Fine location is granted first, so the screen can take GPS fixes without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(RideActivity.class, DriverRuntime.detail(RuntimeEnvironment.getApplication(), id, order)).setup().get();
    }

    /** A GPS fix, as the device's location service gives it. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon); location.setAccuracy(10);
        // Stamps the fix with the current wall-clock and elapsed-realtime times.
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Idles 4 s before delivering the fix through the location manager's shadow and 100 ms
        // after it.
        Host.idle(4_000);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.idle(100);
    }

    /**
     * Reads the stored value at the path as an object; it throws if the value is not an object.
     */
    static JSONObject data(String path) throws Exception { return Host.stub("data", new JSONObject().put("path", path)).getJSONObject("value"); }

    static TextView matching(Activity activity, String pattern) {
        // String.matches needs the whole text to match, so a pattern like 0[12]:\d\d finds only a
        // view holding nothing but the timer.
        return find(activity.getWindow().getDecorView(), TextView.class, view -> view.getText().toString().matches(pattern));
    }

    /**
     * Returns the first view of the type in the tree, such as the rating bar.
     */
    static <T extends View> T view(View root, Class<T> type) { return find(root, type, view -> true); }

    /**
     * Pre-order depth-first search: the root is tested before its children, and null means nothing
     * matched.
     */
    private static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }
}
