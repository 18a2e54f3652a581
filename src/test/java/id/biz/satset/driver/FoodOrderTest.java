/*
 * Exercises the food order screen under Robolectric and provides helpers that ExpressOrderTest
 * reuses: an online driver, a placed food order, opening the order screen, reading stored data,
 * ticking checklists, picking a photo and drawing a signature. Tests chain these in a fixed order:
 * onlineDriver first, then placeFood with its uid, then open with the returned id. Before each tap
 * they poll the screen with Host.await. Outcomes are read from the latest toast, the visible text
 * and the JSON stored at orders/<id>. The proof images in that JSON are decoded and checked by
 * sheetShows.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import id.biz.satset.driver.backend.DriverRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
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

/** Job 14: a food order from the offer to the handover, with chat, call and navigation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodOrderTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /** An approved driver (Host.approvedDriver) who goes online through the app. */
    static String onlineDriver(Application app) throws Exception {
        String uid = Host.approvedDriver(app, "Laki-laki");
        // Single-element arrays let the callback lambda write results back, because Java lambdas
        // can only capture effectively final locals.
        String[] error = {null}; boolean[] done = {false};
        // The callback receives a result and a failure. The test records the failure and sets
        // done, so the await below ends whether going online succeeds or fails.
        DriverRuntime.get(app).online(true, (result, failure) -> { error[0] = failure; done[0] = true; });
        Host.await("online", () -> done[0]);
        // A non-null failure here fails the test, with the failure text shown in the assertion
        // message.
        assertEquals(null, error[0]);
        return uid;
    }

    /** The customer places a food order offered to the driver. */
    static String placeFood(String uid) throws Exception {
        // The order data is self-consistent: quantity 2 at price 15000 gives totalPrice 30000, and
        // the merchant sits at the same coordinates as the pickup point, -6.595, 106.806. The
        // customerPhone is the number the call test later expects in the dial intent.
        JSONObject order = new JSONObject().put("offerTo", uid).put("service", "food").put("customerName", "Rina").put("customerPhone", "081298765432")
                .put("pickupAddress", "Warung Bu Tini").put("pickupLat", -6.595).put("pickupLng", 106.806)
                .put("destinationAddress", "Jl. Pajajaran 10").put("destinationLat", -6.605).put("destinationLng", 106.812)
                .put("fare", 12000).put("deliveryFee", 12000).put("paymentMethod", "Tunai")
                .put("merchantId", "m1").put("merchant", new JSONObject().put("name", "Warung Bu Tini").put("address", "Jl. Suryakencana 5").put("phone", "0251123456"))
                .put("merchantName", "Warung Bu Tini").put("merchantLat", -6.595).put("merchantLng", 106.806)
                .put("items", new JSONArray().put(new JSONObject().put("name", "Nasi Goreng").put("quantity", 2).put("price", 15000).put("totalPrice", 30000).put("menuId", "n1")));
        return Host.stub("order", order).getString("orderId");
    }

    static Activity open(String id) throws Exception {
        // The stored order is fetched through the data stub and handed, with its id, to
        // DriverRuntime.detail to build the launch intent. setup() takes the activity through
        // create, start and resume before it is returned.
        JSONObject order = Host.stub("data", new JSONObject().put("path", "orders/" + id)).getJSONObject("value");
        return Robolectric.buildActivity(OrderDetailActivity.class, DriverRuntime.detail(RuntimeEnvironment.getApplication(), id, order)).setup().get();
    }

    /**
     * optJSONObject yields null when the stub's answer has no object under value, so callers get
     * null rather than an exception.
     */
    static JSONObject stored(String path) throws Exception { return Host.stub("data", new JSONObject().put("path", path)).optJSONObject("value"); }

    static void tick(Activity activity) {
        // All checkboxes are collected before any click, so the walk never runs over a tree that
        // the clicks are changing.
        List<CheckBox> boxes = new ArrayList<>(); collect(activity.getWindow().getDecorView(), boxes);
        // Only unchecked boxes are clicked, because clicking a ticked box would untick it.
        for (CheckBox box : boxes) if (!box.isChecked()) box.performClick();
    }

    private static void collect(View view, List<CheckBox> boxes) {
        if (view instanceof CheckBox) boxes.add((CheckBox) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), boxes);
    }

    /**
     * Only the latest toast is compared, so a matching toast that was followed by another one
     * returns false.
     */
    static boolean toast(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

    @Test public void offerAcceptedAndHandedOverWithPhotoSignatureAndNote() throws Exception {
        String uid = onlineDriver(app);
        String id = placeFood(uid);
        Activity activity = open(id);
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        Host.tap(activity, "Terima Pesanan");
        Host.await("to merchant", () -> Host.shows(activity, "Sudah di Merchant"));
        Host.tap(activity, "Sudah di Merchant");
        Host.await("at merchant", () -> Host.shows(activity, "Lanjut Antar ke Pelanggan"));
        Host.tap(activity, "Lanjut Antar ke Pelanggan");
        // Continuing before the checklist is ticked must be refused with this toast.
        assertTrue(toast("Lengkapi cek & konfirmasi pesanan terlebih dahulu."));
        tick(activity);
        Host.tap(activity, "Lanjut Antar ke Pelanggan");
        Host.await("delivering", () -> Host.shows(activity, "Pesanan Selesai"));
        Host.tap(activity, "Pesanan Selesai");
        Host.await("handover", () -> Host.shows(activity, "Selesaikan Pesanan"));
        tick(activity);
        Host.tap(activity, "Selesaikan Pesanan");
        // The refusal toast is awaited rather than asserted at once; photo and signature are both
        // still missing at this point.
        Host.await("refusal", () -> toast("Lengkapi foto dan tanda tangan terlebih dahulu."));
        pickPhoto(activity, "Tambah Foto");
        sign(activity, "Tanda Tangan");
        // The status line reports both the picked photo and the saved signature on one line.
        assertTrue(Host.shows(activity, "Foto dipilih • Tanda tangan tersimpan"));
        Host.type(activity, "Contoh: Pesanan sudah diterima dengan baik.", "Dititipkan ke satpam");
        Host.screenshot(activity.getWindow().getDecorView(), "food-6");
        Host.tap(activity, "Selesaikan Pesanan");
        Host.await("completed", () -> Host.shows(activity, "Pesanan Berhasil Diselesaikan"));
        Host.screenshot(activity.getWindow().getDecorView(), "food-7");
        JSONObject order = stored("orders/" + id);
        assertEquals("COMPLETED", order.getString("status"));
        // With photoBottom 450, the photo is sampled at y 225 and ink is searched from y 490. The
        // handover sheet must be signed.
        assertTrue(sheetShows(order.getJSONObject("proofPhotos").getJSONObject("delivery").getString("image"), 450, true));
        // The handover note typed above must end up among the order's stored messages.
        assertTrue(order.getJSONObject("messages").toString().contains("Dititipkan ke satpam"));
    }

    @Test public void chatCallRouteAndGoogleMapsOnTheWayToTheMerchant() throws Exception {
        String uid = onlineDriver(app);
        String id = placeFood(uid);
        // Permissions are granted and a GPS fix is simulated before the screen opens. The fix has
        // accuracy 8 and timestamps set to now.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.590); fix.setLongitude(106.800); fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Activity activity = open(id);
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        Host.tap(activity, "Terima Pesanan");
        Host.await("to merchant", () -> Host.shows(activity, "Sudah di Merchant"));
        Host.tap(activity, "Telepon");
        // Calling before any chat must be refused with this toast. The dialer is expected only
        // after the chat exchange below.
        Host.await("call refused before chatting", () -> toast("Telepon belum dibuka oleh server. Hubungi pelanggan melalui chat terlebih dahulu."));
        Host.tap(activity, "Chat");
        Host.type(activity, "Tulis pesan", "Saya menuju merchant");
        Host.tap(activity, "Kirim");
        // Messages show as name: text. Sari Wulandari is the driver name that HomeTest also finds
        // in the home page's script.
        Host.await("own message", () -> Host.shows(activity, "Sari Wulandari: Saya menuju merchant"));
        Host.stub("chat", new JSONObject().put("orderId", id).put("message", "Baik, ditunggu"));
        // The transcript is expected to join the driver's message and the customer's reply with a
        // blank line, in the order they were sent.
        Host.await("customer's answer", () -> Host.shows(activity, "Sari Wulandari: Saya menuju merchant\n\nRina: Baik, ditunggu"));
        Host.tap(activity, "Tutup");
        Host.tap(activity, "Telepon");
        Host.await("dialer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent must carry the order's customerPhone as a tel: URI.
        assertEquals("tel:081298765432", dial.getDataString());
        Host.await("road route", () -> Host.shows(activity, "Rute • Valhalla"));
        Host.tap(activity, "Navigasi");
        Host.tap(activity, "Navigasi Kilat");
        TileMapView map = find(activity.getWindow().getDecorView(), TileMapView.class);
        // Navigasi Kilat must leave a route drawn on the in-app TileMapView.
        assertTrue(map.hasRoute());
        Host.tap(activity, "Navigasi");
        Host.tap(activity, "Google Maps");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The destination is the merchant and pickup point, -6.595,106.806, because the driver is
        // still on the way to the merchant.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-6.595,106.806&travelmode=two-wheeler", maps.getDataString());
        Host.screenshot(activity.getWindow().getDecorView(), "food-route");
    }

    @Test public void offerTakenByAnotherDriverIsRefusedAndARejectedOfferCloses() throws Exception {
        String uid = onlineDriver(app);
        String taken = placeFood(uid), declined = placeFood(uid);
        Activity activity = open(taken);
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        // The order is patched as accepted by another driver after the offer is on screen but
        // before the tap, so the driver's accept arrives second.
        Host.stub("data", new JSONObject().put("path", "orders/" + taken).put("method", "PATCH")
                .put("body", new JSONObject().put("status", "ACCEPTED").put("driverUid", "another-driver")));
        Host.tap(activity, "Terima Pesanan");
        Host.await("refusal", () -> toast("Pesanan sudah diambil Driver lain."));
        // driverUid still reads another-driver, so the refused accept did not overwrite the other
        // driver's claim.
        assertEquals("another-driver", stored("orders/" + taken).getString("driverUid"));
        Activity second = open(declined);
        Host.await("offer", () -> Host.shows(second, "Tolak Pesanan"));
        Host.tap(second, "Tolak Pesanan");
        // The rejected offer's screen must finish on its own; isFinishing is polled as the await
        // condition.
        Host.await("closed", second::isFinishing);
        JSONObject order = stored("orders/" + declined);
        // After a rejection the order must hold dispatchRejections445 and must no longer hold
        // dispatchOffer445.
        assertTrue(order.has("dispatchRejections445") && !order.has("dispatchOffer445"));
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and returns the first view of the type, or null when the tree
        // holds none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The uploaded proof sheet holds the picked photo in its top band, and dark ink (the signature) at the bottom when signed. */
    static boolean sheetShows(String dataUrl, int photoBottom, boolean signed) {
        // The fixed data-URL prefix is cut off by its length before decoding, so the test expects
        // JPEG data URLs only.
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap sheet = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int photo = sheet.getPixel(sheet.getWidth() / 2, photoBottom / 2);
        boolean ink = false;
        // Every second column of each row from photoBottom plus 40 to the bottom is checked, and
        // any pixel with red below 60 counts as ink. The 40-pixel gap keeps the photo's own edge
        // out of the search.
        for (int y = photoBottom + 40; y < sheet.getHeight(); y++) for (int x = 0; x < sheet.getWidth(); x += 2) ink |= Color.red(sheet.getPixel(x, y)) < 60;
        // pickPhoto fills its image with rgb(200,120,40): red 200 is above 170 and blue 40 is
        // below 80, so the photo test passes. ink must equal signed, so an unsigned sheet that
        // shows ink also fails.
        return Color.red(photo) > 170 && Color.blue(photo) < 80 && ink == signed;
    }

    /** Answers the document picker the button opens with a JPEG, as the device's picker would. */
    static void pickPhoto(Activity activity, String button) {
        Host.tap(activity, button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The button must open the document picker, not some other chooser.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A random UUID makes each URI unique, so several picks in one test each register their
        // own stream.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + UUID.randomUUID());
        // The supplier builds a new stream on each call, so the screen can read the image more
        // than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result is delivered as the picker would return it: RESULT_OK with the image URI as
        // data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Host.idle(100);
    }

    /** Draws a stroke on the signature pad with a finger and saves it. */
    static void sign(Activity activity, String button) {
        Host.tap(activity, button);
        // The signature pad is taken as the first child of the view group that holds the Hapus
        // button, so the test expects the pad to sit first beside it.
        View pad = ((ViewGroup) Host.find(Host.root(activity), "Hapus").getParent()).getChildAt(0);
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 40, 0));
        // The stroke starts at (20,40) and moves by 20 and 8 pixels per step, 16 ms apart. After
        // 10 steps it reaches (220,120), where the UP at 200 ms ends it.
        for (int step = 1; step <= 10; step++) pad.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, 20 + step * 20, 40 + step * 8, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 220, 120, 0));
        Host.tap(activity, "Simpan");
    }
}
