/*
 * Exercises NativeOrderBackend's load and submit through OrderContract.Callback, and ProofStore's
 * save and upload, against the backend that Host sets up. call turns a callback into a result
 * array by waiting for it; submit also asserts that no error came back and returns the stage
 * reached. One test walks an offer through every stage, including an out-of-order action that is
 * refused. The other checks that upload refuses before a photo is saved, then that a large bitmap
 * is stored shrunk and uploaded unchanged.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import id.biz.satset.driver.OrderContract.Action;
import id.biz.satset.driver.OrderContract.Stage;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.NativeOrderBackend;
import id.biz.satset.driver.backend.ProofStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 19: the order API for callers, NativeOrderBackend (load and submit) and ProofStore (stage and upload a photo). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderBackendTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /** {order, error} as the callback gives them on the main thread. */
    private static Object[] call(java.util.function.Consumer<OrderContract.Callback> request) {
        // Three slots: order, error and a done flag; the flag is needed because either of the
        // first two may be null, so only result[2] shows that the callback ran.
        Object[] result = new Object[3];
        request.accept((order, error) -> { result[0] = order; result[1] = error; result[2] = true; });
        Host.await("callback", () -> result[2] != null);
        return result;
    }

    private static Stage submit(NativeOrderBackend backend, String id, Action action) {
        Object[] result = call(callback -> backend.submit(id, action, callback));
        assertEquals(null, result[1]);
        // The callback's order is cast to RideOrder, so a different order type fails here with
        // ClassCastException.
        return ((OrderContract.RideOrder) result[0]).stage;
    }

    @Test public void loadsTheOfferAndWalksItToCompletion() throws Exception {
        String uid = FoodOrderTest.onlineDriver(app);
        NativeOrderBackend backend = new NativeOrderBackend(app);
        // Before any order is placed, load reports this error instead of an order.
        assertEquals("Tidak ada pesanan aktif.", call(backend::load)[1]);
        String id = FoodOrderTest.placeFood(uid);
        OrderContract.RideOrder offer = (OrderContract.RideOrder) call(backend::load)[0];
        assertEquals(id, offer.id);
        assertEquals(Stage.OFFERED, offer.stage);
        assertEquals("Rina", offer.customer);
        assertEquals("Rp12.000", offer.fare);
        assertEquals(Stage.ACCEPTED, submit(backend, id, Action.ACCEPT));
        // COMPLETE right after ACCEPT is refused with the stage-changed message, and ARRIVE_PICKUP
        // still works next, so the refused action left the order as it was.
        assertEquals("Tahap pesanan sudah berubah. Muat ulang pesanan.", call(callback -> backend.submit(id, Action.COMPLETE, callback))[1]);
        assertEquals(Stage.AT_PICKUP, submit(backend, id, Action.ARRIVE_PICKUP));
        assertEquals(Stage.ON_TRIP, submit(backend, id, Action.DEPART));
        assertEquals(Stage.AT_DESTINATION, submit(backend, id, Action.ARRIVE_DESTINATION));
        // REFRESH returns the order without moving it, so the stage stays AT_DESTINATION.
        assertEquals(Stage.AT_DESTINATION, submit(backend, id, Action.REFRESH));
        assertEquals(Stage.COMPLETED, submit(backend, id, Action.COMPLETE));
        assertEquals("COMPLETED", FoodOrderTest.stored("orders/" + id).getString("status"));
    }

    @Test public void proofStoreStagesAShrunkPhotoAndUploadsIt() throws Exception {
        String uid = FoodOrderTest.onlineDriver(app);
        String id = FoodOrderTest.placeFood(uid);
        // The accept is sent without a callback to wait on; the await before the upload waits for
        // the stored driverUid instead.
        new NativeOrderBackend(app).submit(id, Action.ACCEPT, (order, error) -> {});
        ProofStore store = new ProofStore(app);
        try {
            // Upload before any save must throw IllegalArgumentException; the AssertionError after
            // it isn't caught by the catch below, so a call that succeeds fails the test.
            Host.off(() -> store.upload(id, "pickup"));
            throw new AssertionError("uploaded without a photo");
        } catch (IllegalArgumentException expected) {
            assertEquals("Foto belum tersedia.", expected.getMessage());
        }
        // A 3000x2000 bitmap of one colour stands in for a camera photo.
        Bitmap camera = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        camera.eraseColor(Color.rgb(30, 140, 60));
        store.save(id, "pickup", camera);
        // The staged file lives under the no-backup directory as proofs/<driver uid>/<order
        // id>/<stage>.jpg.
        File staged = new File(app.getNoBackupFilesDir(), "proofs/" + DriverSession.get(app).uid() + "/" + id + "/pickup.jpg");
        // 48 * 1024 = 49152 bytes is the size limit the staged JPEG must meet.
        assertTrue(staged.length() <= 48 * 1024);
        Host.await("accepted", () -> { try { return uid.equals(FoodOrderTest.stored("orders/" + id).optString("driverUid")); } catch (Exception e) { return false; } });
        JSONObject reply = Host.off(() -> store.upload(id, "pickup"));
        assertEquals("pickup", reply.getString("stage"));
        String image = FoodOrderTest.stored("orders/" + id + "/proofPhotos/pickup").getString("image");
        // The uploaded image is exactly the staged file's bytes as unwrapped Base64 behind a JPEG
        // data URL prefix.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(Files.readAllBytes(staged.toPath()), Base64.NO_WRAP), image);
        Bitmap uploaded = BitmapFactory.decodeFile(staged.getPath());
        // The staged photo is 1280 pixels wide, down from the 3000 of the original.
        assertEquals(1280, uploaded.getWidth());
    }
}
