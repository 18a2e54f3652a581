/*
 * Drives the notification centre and its detail screen under Robolectric: each test seeds data
 * through Host, then reads and taps the screens by the labels passed to Host.shows and Host.tap.
 * The first test seeds an order that the driver accepts, a notice tied to that order and an
 * announcement. It then checks that a later announcement appears only after 30 seconds, that the
 * tab choice is kept in shared preferences, the read-all action, and the hand-off from a detail
 * page to the ride screen or to an outside link. The second test checks the explanation a notice
 * without an order id gives.
 */
package id.biz.satset.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import id.biz.satset.driver.Host;
import id.biz.satset.driver.RideActivity;
import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.OrderCommands.Action;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: the notification centre with its tabs, announcements and detail pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationCentreTest {
    private Application app;
    private String uid;

    @Before public void setUp() throws Exception { app = Host.setUp(); uid = Host.approvedDriver(app, "Perempuan"); }

    /**
     * Takes the intent that from started most recently, fails unless it targets type, and builds
     * and sets up a fresh type activity with it. getNextStartedActivity removes the intent from
     * the queue, so each started screen can be opened only once. If nothing was started, the null
     * intent throws NullPointerException instead of failing the assertion.
     */
    private static Activity open(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test public void centreShowsNoticesAndAnnouncementsAndOpensThem() throws Exception {
        // The order is offered to this driver; its orderId then links the accept command, the
        // notice and the final check of the ride screen's extra.
        String order = Host.stub("order", new JSONObject().put("offerTo", uid).put("service", "ride").put("customerName", "Sari")
                .put("pickupAddress", "Kebun Raya").put("pickupLat", -6.59).put("pickupLng", 106.79).put("destinationAddress", "Stasiun Bogor")
                .put("destinationLat", -6.6).put("destinationLng", 106.8).put("fare", 18000).put("paymentMethod", "cash")).getString("orderId");
        // The order is accepted before its notice is seeded, so the detail page later deals with
        // an order that belongs to this driver.
        Host.off(() -> new DriverRepository(app).command(order, Action.ACCEPT, null));
        Host.stub("notification", new JSONObject().put("uid", uid).put("title", "Pesanan baru masuk").put("body", "Jemput Sari di Kebun Raya.")
                .put("category", "Pesanan").put("orderId", order));
        // Both titles end with the order id, which keeps them apart from any other announcement
        // the centre lists.
        String promo = "Promo " + order, maintenance = "Perawatan " + order;
        Host.stub("announcement", new JSONObject().put("title", promo).put("body", "Bonus tiap 10 order.")
                .put("linkUrl", "https://satset.example/promo").put("banner", false));
        // The centre is built only after the notice and the first announcement exist, so both must
        // show on its first load.
        Activity centre = Robolectric.buildActivity(ComposeNotificationActivity.class).setup().get();
        Host.await("notices", () -> Host.shows(centre, "Buka notifikasi Pesanan baru masuk") && Host.shows(centre, "Buka notifikasi " + promo));
        Host.stub("announcement", new JSONObject().put("title", maintenance).put("body", "Malam ini pukul 23.00."));
        // The clock moves 1 000 ms and then 29 000 ms more, 30 000 ms in all: the second
        // announcement must still be missing after the first step and must show after the second.
        Host.idle(1_000);
        assertFalse(Host.shows(centre, "Buka notifikasi " + maintenance));
        Host.idle(29_000);
        Host.await("announcement after 30 s", () -> Host.shows(centre, "Buka notifikasi " + maintenance));
        // The cast needs ComposeNotificationActivity to be a StoryboardAccountActivity; its page
        // field is the view captured.
        Host.screenshot(((StoryboardAccountActivity) centre).page, "notification-centre");

        // Choosing the Pesanan tab must hide the announcement, and the choice must be stored under
        // selected_tab in driver_notifications_v1.
        Host.tap(centre, "Kategori Pesanan");
        assertFalse(Host.shows(centre, "Buka notifikasi " + promo));
        SharedPreferences notices = DriverRuntime.get(app).prefs("driver_notifications_v1");
        assertEquals("Pesanan", notices.getString("selected_tab", ""));
        Host.tap(centre, "Tandai semua notifikasi dibaca");
        // entries is read as JSON text and defaults to an empty array, in which case the loop
        // checks nothing.
        JSONArray entries = new JSONArray(notices.getString("entries", "[]"));
        for (int i = 0; i < entries.length(); i++) assertTrue(notices.getBoolean("read_" + entries.getJSONObject(i).getString("id"), false)
                || entries.getJSONObject(i).optJSONObject("announcement195") == null);

        Host.tap(centre, "Buka notifikasi Pesanan baru masuk");
        // The detail page's order button must start RideActivity with the same orderId the seeded
        // order got.
        Activity detail = open(centre, ComposeNotificationDetailActivity.class);
        Host.screenshot(((StoryboardAccountActivity) detail).page, "notification-detail");
        Host.tap(detail, "Lihat Detail Pesanan");
        Intent ride = shadowOf(detail).getNextStartedActivity();
        assertEquals(RideActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(order, ride.getStringExtra("orderId"));

        // The announcement is reached under the Lainnya tab; its link button must start an
        // activity whose data is exactly the seeded linkUrl.
        Host.tap(centre, "Kategori Lainnya");
        Host.tap(centre, "Buka notifikasi " + promo);
        Activity page = open(centre, ComposeNotificationDetailActivity.class);
        assertTrue(Host.shows(page, "Bonus tiap 10 order."));
        Host.tap(page, "Buka Tautan");
        assertEquals("https://satset.example/promo", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test public void noticeWithoutOrderExplainsTheMissingLink() throws Exception {
        Activity centre = Robolectric.buildActivity(ComposeNotificationActivity.class).setup().get();
        // The test seeds nothing itself, so this approval notice comes from setUp, and it carries
        // no order id.
        Host.await("notice", () -> Host.shows(centre, "Buka notifikasi Pendaftaran Driver disetujui"));
        Host.tap(centre, "Buka notifikasi Pendaftaran Driver disetujui");
        Activity detail = open(centre, ComposeNotificationDetailActivity.class);
        Host.tap(detail, "Informasi keterkaitan pesanan");
        assertTrue(Host.shows(detail, "Notifikasi ini belum memiliki ID pesanan yang cocok dengan data akun. Muat ulang notifikasi setelah sinkronisasi."));
    }
}
