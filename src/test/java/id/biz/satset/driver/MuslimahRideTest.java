/*
 * Runs a ride with the Muslimah variant on RideActivity, using RideTest helpers that create an
 * online driver, place or advance orders, open the ride screen and read stored records. The first
 * test goes from offer to completion. Before each stage button is tapped, the test waits for it to
 * appear. It then checks the stored status and the return to the home screen. The second test
 * checks that a cancel without a reason is refused with a toast and leaves the order open, and
 * that one with a reason is stored.
 */
package id.biz.satset.driver;

import static id.biz.satset.driver.RideTest.accepted;
import static id.biz.satset.driver.RideTest.data;
import static id.biz.satset.driver.RideTest.onlineDriver;
import static id.biz.satset.driver.RideTest.open;
import static id.biz.satset.driver.RideTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import id.biz.satset.driver.backend.OrderCommands.Action;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 17: a SatSet Muslimah ride on RideActivity's Muslimah layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuslimahRideTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /**
     * Extra order fields, passed to RideTest.order and accepted, that select the ride service and
     * set "serviceVariant659" to "muslimah".
     */
    private static JSONObject muslimah() throws Exception { return new JSONObject().put("service", "ride").put("serviceVariant659", "muslimah"); }

    @Test public void muslimahRideFromOfferToCompletion() throws Exception {
        // The driver is created with "Perempuan" and online; the returned uid is the driver the
        // order is offered to.
        String uid = onlineDriver(app, "Perempuan");
        JSONObject placed = order(uid, muslimah());
        // The reply carries both the order id and the order object, and open() needs both.
        String id = placed.getString("orderId");
        Activity activity = open(id, placed.getJSONObject("order"));
        Host.await("offer", () -> Host.shows(activity, "Terima Pesanan"));
        // The Muslimah title and the response limit are checked only after the offer button has
        // appeared, since the offer arrives asynchronously.
        assertTrue(Host.shows(activity, "SatSet Muslimah Ride") && Host.shows(activity, "Batas Respons"));
        Host.screenshot(activity.getWindow().getDecorView(), "muslimah-offer");
        Host.tap(activity, "Terima Pesanan");
        // Each stage button label has a line break; waiting for the next label before tapping it
        // keeps every tap on a screen that has reached the new stage.
        Host.await("to pickup", () -> Host.shows(activity, "Sudah Tiba di Lokasi Jemput\n(Pelanggan)"));
        Host.tap(activity, "Sudah Tiba di Lokasi Jemput\n(Pelanggan)");
        Host.await("at pickup", () -> Host.shows(activity, "Jemput Pelanggan\n(Mulai Perjalanan)"));
        Host.tap(activity, "Jemput Pelanggan\n(Mulai Perjalanan)");
        Host.await("trip", () -> Host.shows(activity, "Sampai di Tujuan\n(Selesaikan Perjalanan)"));
        Host.tap(activity, "Sampai di Tujuan\n(Selesaikan Perjalanan)");
        // Completing asks for confirmation, and the completion only takes effect after "Ya,
        // Selesaikan".
        Host.tap(activity, "Ya, Selesaikan");
        Host.await("completed", () -> Host.shows(activity, "Perjalanan Berhasil Diselesaikan"));
        // The completion screen shows the earnings breakdown but no rating prompt.
        assertTrue(Host.shows(activity, "Rincian Pendapatan Driver") && !Host.shows(activity, "Kirim Penilaian"));
        assertEquals("COMPLETED", data("orders/" + id).getString("status"));
        Host.tap(activity, "Kembali ke Beranda");
        // Going back home starts HybridHomeActivity and finishes the ride screen.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HybridHomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void muslimahCancelNeedsAReason() throws Exception {
        String uid = onlineDriver(app, "Perempuan");
        // The order is already accepted and moved through ARRIVE_PICKUP, so the screen opens at
        // pickup where cancelling is offered.
        String id = accepted(uid, muslimah(), Action.ARRIVE_PICKUP);
        Activity activity = open(id, data("orders/" + id));
        Host.await("at pickup", () -> Host.shows(activity, "Batalkan Pesanan"));
        Host.tap(activity, "Batalkan Pesanan");
        // Confirming with an empty reason is refused with a toast, and the stored status is
        // checked to be unchanged.
        Host.tap(activity, "Batalkan");
        assertEquals("Isi alasan pembatalan, maksimal 500 karakter.", ShadowToast.getTextOfLatestToast());
        assertFalse(data("orders/" + id).getString("status").equals("CANCELLED"));
        Host.tap(activity, "Batalkan Pesanan");
        // The dialog is opened again and the reason is typed into the field labelled "Alasan
        // pembatalan".
        Host.type(activity, "Alasan pembatalan", "Penumpang meminta driver lain");
        Host.tap(activity, "Batalkan");
        Host.await("cancelled", () -> Host.shows(activity, "Pesanan telah berakhir: CANCELLED"));
        // The typed reason is stored on the order as cancelReason.
        assertEquals("Penumpang meminta driver lain", data("orders/" + id).getString("cancelReason"));
    }
}
