/*
 * Drives an express parcel order through the order screen under Robolectric, from the offer to the
 * completed handover, and a cancel. offer() reuses FoodOrderTest's online driver and screen opener
 * to reach the accepted state that both tests start from. tapLast and visit walk the view tree to
 * pick one of several views with the same caption, or to fill a field found by its hint. Results
 * are checked through the visible text, the latest toast and the order JSON read back from
 * orders/<id>.
 */
package id.biz.satset.driver;

import static id.biz.satset.driver.FoodOrderTest.stored;
import static id.biz.satset.driver.FoodOrderTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 15: an express parcel from the offer to the handover, and a cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpressOrderTest {
    private Application app;

    /**
     * Each test gets a fresh application from Host.setUp(); offer() passes it on to
     * FoodOrderTest.onlineDriver.
     */
    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /** The customer sends a parcel, offered to the driver, and the driver opens it as the order notification would. */
    private Activity offer() throws Exception {
        String uid = FoodOrderTest.onlineDriver(app);
        // offerTo carries the uid returned by onlineDriver, which ties the offer to the driver
        // whose order screen is opened next. The recipientName value Joko is later used as the
        // hint that locates the recipient field.
        JSONObject order = new JSONObject().put("offerTo", uid).put("service", "express").put("customerName", "Dewi").put("senderName", "Dewi")
                .put("pickupAddress", "Jl. Merdeka 3").put("pickupLat", -6.595).put("pickupLng", 106.806)
                .put("destinationAddress", "Jl. Sudirman 8").put("destinationLat", -6.605).put("destinationLng", 106.812)
                .put("fare", 18000).put("paymentMethod", "Tunai").put("packageName", "Dokumen").put("packageSize", "Kecil")
                .put("packageWeight", "1 kg").put("recipientName", "Joko").put("recipientPhone", "081311112222");
        // The orderId read from the stub's answer goes to FoodOrderTest.open, which reads the
        // stored order and starts the order screen for it.
        Activity activity = FoodOrderTest.open(Host.stub("order", order).getString("orderId"));
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        Host.tap(activity, "Terima Pesanan");
        // offer() returns only once Batalkan Pesanan shows, so both tests begin after acceptance
        // rather than at the raw offer.
        Host.await("to the sender", () -> Host.shows(activity, "Batalkan Pesanan"));
        return activity;
    }

    /**
     * The order id is read back from the intent extra the screen was started with, and the tests
     * build the stored path orders/<id> from it.
     */
    private static String id(Activity activity) { return activity.getIntent().getStringExtra("orderId"); }

    /** Taps the last view showing exactly the text (the header repeats some button captions). */
    private static void tapLast(Activity activity, String text) {
        View[] last = {null};
        // Because visit reaches views in tree order, each later match overwrites the earlier one
        // and last[0] ends as the final match. If nothing matches, last[0] stays null and
        // performClick throws, which fails the test.
        visit(Host.root(activity), view -> { if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) last[0] = view; });
        last[0].performClick();
        Host.idle(50);
    }

    private static void visit(View view, java.util.function.Consumer<View> action) {
        action.accept(view);
        // Each view is visited before its children, and children in index order, so views that
        // come earlier in the hierarchy are reached first.
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) visit(((android.view.ViewGroup) view).getChildAt(i), action);
    }

    @Test public void parcelPickedUpWithPhotosAndHandedOverWithReceiverAndSignature() throws Exception {
        Activity activity = offer();
        Host.tap(activity, "Ambil\nPaket");
        Host.await("pickup sheet", () -> Host.shows(activity, "Konfirmasi dan Lanjutkan"));
        Host.tap(activity, "Konfirmasi dan Lanjutkan");
        // The first confirm, with no photo yet, must be refused with this toast before a photo is
        // picked.
        assertTrue(toast("Tambahkan foto paket terlebih dahulu."));
        FoodOrderTest.pickPhoto(activity, "＋\nTambah Foto");
        // The note field is found by its placeholder text, not by an id.
        Host.type(activity, "Contoh: Paket dalam kondisi baik, disegel rapi, dan sesuai pesanan.", "Amplop tersegel");
        Host.tap(activity, "Konfirmasi dan Lanjutkan");
        Host.await("on the way to the receiver", () -> Host.shows(activity, "Paket Telah Diambil"));
        Host.tap(activity, "Konfirmasi Paket Diterima");
        Host.await("handover form", () -> Host.shows(activity, "Nama Penerima (Wajib)"));
        FoodOrderTest.pickPhoto(activity, "Tambah Foto");
        // The same caption also labels the button tapped just above, so tapLast takes the later
        // view in the tree, the one in the handover form.
        tapLast(activity, "Konfirmasi Paket Diterima");
        assertTrue(toast("Isi nama penerima paket."));
        // The recipient field is the EditText whose hint equals the order's recipientName, Joko.
        // The full name is typed only after the empty-name refusal was checked.
        visit(Host.root(activity), view -> { if (view instanceof android.widget.EditText && "Joko".equals(String.valueOf(((TextView) view).getHint()))) ((TextView) view).setText("Joko Susilo"); });
        FoodOrderTest.sign(activity, "Tambah Tanda Tangan");
        Host.screenshot(activity.getWindow().getDecorView(), "express-6");
        tapLast(activity, "Konfirmasi Paket Diterima");
        Host.await("completed", () -> Host.shows(activity, "Paket Berhasil Diterima"));
        Host.screenshot(activity.getWindow().getDecorView(), "express-7");
        JSONObject order = stored("orders/" + id(activity));
        assertEquals("COMPLETED", order.getString("status"));
        // With photoBottom 570, sheetShows samples the photo at y 285 and looks for ink from y 610
        // down. The pickup sheet must carry no ink (false), and the delivery sheet must carry the
        // signature (true).
        assertTrue(FoodOrderTest.sheetShows(order.getJSONObject("proofPhotos").getJSONObject("pickup").getString("image"), 570, false));
        assertTrue(FoodOrderTest.sheetShows(order.getJSONObject("proofPhotos").getJSONObject("delivery").getString("image"), 570, true));
        Host.tap(activity, "Selesai & Kembali ke Beranda");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HybridHomeActivity.class.getName(), home.getComponent().getClassName());
        // Finishing the order screen after starting home means Back will not lead back into the
        // completed order.
        assertTrue(activity.isFinishing());
    }

    @Test public void cancelNeedsAReason() throws Exception {
        Activity activity = offer();
        Host.tap(activity, "Batalkan Pesanan");
        // Tapping Batalkan with the reason empty must raise this toast; the sheet is then reopened
        // before the reason is typed.
        Host.tap(activity, "Batalkan");
        assertTrue(toast("Isi alasan pembatalan."));
        Host.tap(activity, "Batalkan Pesanan");
        Host.type(activity, "Alasan pembatalan", "Motor mogok");
        Host.tap(activity, "Batalkan");
        Host.await("ended", () -> Host.shows(activity, "Pesanan telah berakhir: CANCELLED"));
        JSONObject order = stored("orders/" + id(activity));
        assertEquals("Motor mogok", order.getString("cancelReason"));
        // The test only requires cancelledAt to be a positive number, not any particular time.
        assertTrue(order.getLong("cancelledAt") > 0);
    }
}
