/*
 * Checks the hybrid home screen: a WebView page whose script calls the SatSetNative bridge, plus
 * the native panels and announcement banners over it, order offers and logout. Each test builds
 * HybridHomeActivity for the approved driver from setUp. It drives the screen through
 * bridge(home).action and orderAction as the page's script would. It then reads the outcome from
 * the last evaluated script, started-activity intents, toasts, visible text or stored JSON.
 * started drains the application's queue of started activities, so each intent can be found only
 * once, in start order.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9 and 12 (home): the home page's SatSetNative bridge, announcements over home, logout from home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    private String uid;

    @Before public void setUp() throws Exception {
        app = Host.setUp();
        // The driver is set up as Laki-laki, which the Muslimah check in
        // pageActionsReachTheirScreensPanelsAndAccount relies on.
        uid = Host.approvedDriver(app, "Laki-laki");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** A customer's ride, offered to the driver; returns its id. */
    static String ride(String uid) throws Exception {
        return Host.stub("order", new JSONObject().put("offerTo", uid).put("service", "ride").put("customerName", "Sari")
                .put("customerPhone", "081298765432").put("pickupAddress", "Stasiun Bogor").put("pickupLat", -6.595).put("pickupLng", 106.806)
                .put("destinationAddress", "Jl. Pajajaran 10").put("destinationLat", -6.605).put("destinationLng", 106.812)
                .put("fare", 12000).put("paymentMethod", "Tunai")).getString("orderId");
    }

    static JSONObject stored(String path) {
        // Declares no checked exception. Any failure from the stub is rethrown as an
        // AssertionError, which fails the test.
        try { return Host.stub("data", new JSONObject().put("path", path)).optJSONObject("value"); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * The WebView is found by position: the second child of the content view's first child. If the
     * layout changes, this cast fails.
     */
    static WebView page(Activity home) { return (WebView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1); }

    /** The bridge object the activity registers as SatSetNative, called as the page's script calls it. */
    static HybridHomeActivity.Bridge bridge(Activity home) { return (HybridHomeActivity.Bridge) shadowOf(page(home)).getJavascriptInterface("SatSetNative"); }

    /** The next started activity of that class, skipping others (permission requests). */
    static Intent started(Application app, Class<?> type) {
        // Each call takes intents off the queue until one matches. Intents that do not match are
        // dropped, and null comes back once the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        return null;
    }

    /**
     * String.valueOf turns a missing script into the text null, so contains never meets a null
     * value.
     */
    private static String script(Activity home) { return String.valueOf(shadowOf(page(home)).getLastEvaluatedJavascript()); }

    @Test public void pageActionsReachTheirScreensPanelsAndAccount() throws Exception {
        HybridHomeActivity home = Robolectric.buildActivity(HybridHomeActivity.class).setup().get();
        assertEquals("file:///android_asset/ui/driver_home.html", shadowOf(page(home)).getLastLoadedUrl());
        // The page has no identity until a script containing the driver ID has been evaluated.
        Host.await("identity on the page", () -> script(home).contains("Driver ID : D"));
        assertTrue(script(home).contains("\"Sari Wulandari\"") && script(home).contains("\"Aktif\"") && script(home).contains("SatSetUI.setPhoto(\"data:image"));
        HybridHomeActivity.Bridge bridge = bridge(home);
        // Each pair maps a bridge action to the Compose screen it must start. The class is looked
        // up by name in the ui package.
        String[][] screens = {{"notifications", "ComposeNotificationActivity"}, {"history", "ComposeOrderHistoryActivity"}, {"wallet", "ComposeWalletActivity"}};
        for (String[] screen : screens) {
            bridge.action(screen[0]); Host.idle(100);
            assertNotNull(screen[0], started(app, Class.forName("id.biz.satset.driver.ui." + screen[1])));
        }
        bridge.action("layers");
        // The page's identity pushes may follow the map tool's selection, so it is looked for after each main-thread task.
        boolean selected = script(home).contains("i===1&&true");
        // The main looper is run one task at a time, up to 200 tasks, with a check after each. A
        // later identity push replaces the last evaluated script and would hide the selection
        // fragment.
        for (int task = 0; task < 200 && !selected; task++) { shadowOf(Looper.getMainLooper()).runOneTask(); selected = script(home).contains("i===1&&true"); }
        assertTrue(selected);
        Host.idle(100);
        assertTrue(Host.shows(home, "Tampilan & Pengaturan Peta"));
        bridge.action("quick"); Host.idle(100);
        // The quick action must replace the map settings panel rather than stack on it.
        assertFalse(Host.shows(home, "Tampilan & Pengaturan Peta"));
        Host.await("features panel synced", () -> Host.shows(home, "SatSet Food, aktif"));
        Host.tap(home, "SatSet Food, aktif");
        Host.await("food off", () -> Host.shows(home, "SatSet Food, nonaktif"));
        // Switching food off must be written to the driver's servicePreferences.
        assertFalse(stored("drivers/" + uid + "/servicePreferences").getBoolean("food"));
        Host.tap(home, "AutoBoost, nonaktif");
        Host.await("auto boost on", () -> Host.shows(home, "AutoBoost, aktif"));
        // Switching AutoBoost on must store acceptance mode automatic for this driver.
        assertEquals("automatic", stored("driverAcceptanceMode/" + uid).getString("mode"));
        // A male driver asking for Muslimah: the server refuses and the row stays off.
        Host.tap(home, "SatSet Muslimah, nonaktif");
        Host.await("muslimah refused", () -> Host.shows(home, "SatSet Muslimah, nonaktif"));
        assertEquals("SatSet Muslimah khusus Driver perempuan.", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        // Back closes the features panel while home stays open.
        assertFalse(Host.shows(home, "Fitur Driver"));
        bridge.action("version"); Host.idle(100);
        assertEquals("SatSet Driver 1.6.6", ShadowToast.getTextOfLatestToast());
        bridge.action("scan"); Host.idle(100);
        assertEquals("Fitur ini belum tersedia pada tampilan baru.", ShadowToast.getTextOfLatestToast());
        bridge.action("home"); Host.idle(100);
        // The home action must answer with exactly this script call and nothing after it.
        assertEquals("SatSetUI.closeDrawer()", script(home));
        // While the page's drawer is open, Back closes it; afterwards Back leaves home.
        bridge.action("drawer_open"); Host.idle(100);
        TileMapView map = MapTest.map(home);
        map.setFollowing(false);
        bridge.action("locate"); Host.idle(100);
        // locate must turn map following back on after it was switched off.
        assertTrue(map.isFollowing());
        home.onBackPressed();
        // With the page's drawer open, Back must not finish the activity.
        assertFalse(home.isFinishing());
        bridge.action("drawer_close"); Host.idle(100);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test public void offerOpensItsOrderAndOrderActionAnswersIt() throws Exception {
        HybridHomeActivity home = Robolectric.buildActivity(HybridHomeActivity.class).setup().get();
        bridge(home).action("activate");
        // The test waits until the online flag is stored before creating an offer, so the poll
        // finds an online driver.
        Host.await("online", () -> stored("drivers/" + uid).optBoolean("online"));
        String id = ride(uid);
        // pollOrders must pick up the new ride and start RideActivity with its orderId.
        DriverRuntime.get(app).pollOrders();
        Intent[] opened = {null};
        Host.await("order screen", () -> (opened[0] = started(app, RideActivity.class)) != null);
        assertEquals(id, opened[0].getStringExtra("orderId"));
        // The page accepts an order another driver has just taken: refused, nothing changes.
        String taken = ride(uid);
        // Another driver claims the order before the page accepts it, so the page's accept arrives
        // second.
        Host.stub("data", new JSONObject().put("path", "orders/" + taken).put("method", "PATCH").put("body", new JSONObject().put("driverUid", "another-driver").put("status", "ACCEPTED")));
        bridge(home).orderAction(taken, "ACCEPT", "");
        Host.await("refusal", () -> "Pesanan sudah diambil Driver lain.".equals(ShadowToast.getTextOfLatestToast()));
        bridge(home).orderAction(id, "ACCEPT", "");
        // Acceptance is confirmed from the stored driverUid, and then the status is checked.
        Host.await("accepted", () -> uid.equals(stored("orders/" + id).optString("driverUid")));
        assertEquals("ACCEPTED", stored("orders/" + id).getString("status"));
    }

    /** A finger's tap at the middle of the view, through the window, so whatever lies on top there takes it. */
    private static void touch(Activity activity, View view) {
        int[] at = new int[2]; view.getLocationInWindow(at);
        // Window coordinates of the view's centre: for example, a view at (100,300) that is 200
        // wide and 80 high gives (200,340).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // DOWN and then UP at the same point go through the decor view, so whichever view lies on
        // top there receives the tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) MapTest.touch(activity.getWindow().getDecorView(), action, x, y);
        Host.idle(100);
    }

    @Test public void newestUnreadDriverBannerShowsAndDismissMarksItRead() throws Exception {
        // A random six-character tag keeps these titles distinct from announcements stored by
        // other runs.
        String tag = UUID.randomUUID().toString().substring(0, 6);
        Host.stub("announcement", new JSONObject().put("title", "Libur " + tag).put("body", "Kantor tutup."));
        // Host.idle(5) runs between the two stubs, and the test expects Promo, stubbed second, to
        // be treated as the newer one.
        Host.idle(5);
        Host.stub("announcement", new JSONObject().put("title", "Promo " + tag).put("body", "Bonus akhir pekan."));
        // A newer one for customers only never shows to drivers.
        Host.stub("announcement", new JSONObject().put("title", "Pelanggan " + tag).put("audience", "customer"));
        ActivityController<HybridHomeActivity> controller = Robolectric.buildActivity(HybridHomeActivity.class).setup();
        HybridHomeActivity home = controller.get();
        Host.await("banner", () -> Host.shows(home, "Pengumuman: Promo " + tag));
        // The map panel lies over the card: its "Sejuk" colour, where the card lies under it, takes the tap.
        bridge(home).action("layers"); Host.idle(100);
        View cool = Host.find(Host.root(home), "Sejuk"), card = Host.find(Host.root(home), "Pengumuman: Promo " + tag);
        int[] coolAt = new int[2], cardAt = new int[2]; cool.getLocationInWindow(coolAt); card.getLocationInWindow(cardAt);
        // The vertical midpoint of Sejuk must lie strictly inside the card's vertical span, so the
        // touch lands where both overlap.
        assertTrue(coolAt[1] + cool.getHeight() / 2 > cardAt[1] && coolAt[1] + cool.getHeight() / 2 < cardAt[1] + card.getHeight());
        touch(home, cool);
        TileMapView map = MapTest.map(home);
        // The map's colour mode reads 1 after the tap, and no announcement detail was opened, so
        // the panel took the tap, not the card.
        assertEquals(1, map.getColorMode());
        assertNull(started(app, id.biz.satset.driver.ui.ComposeNotificationDetailActivity.class));
        StoryboardPanels.close(home);
        // Dismissing Promo marks it read. After pause and resume the older unread Libur shows and
        // Promo does not.
        Host.tap(home, "Tutup pengumuman");
        assertFalse(Host.shows(home, "Pengumuman: Promo " + tag));
        controller.pause().resume();
        Host.await("next banner", () -> Host.shows(home, "Pengumuman: Libur " + tag));
        assertFalse(Host.shows(home, "Pengumuman: Promo " + tag));
        // A newer one that the operator then withdraws leaves home at the next resume.
        String withdrawn = Host.stub("announcement", new JSONObject().put("title", "Ditarik " + tag)).getString("id");
        controller.pause().resume();
        Host.await("newer banner", () -> Host.shows(home, "Pengumuman: Ditarik " + tag));
        // The newer announcement is withdrawn by setting active false while it is on screen.
        Host.stub("data", new JSONObject().put("path", "announcements/" + withdrawn).put("method", "PATCH").put("body", new JSONObject().put("active", false)));
        // Leaving home takes the banner away; a tap on it opens the announcement.
        controller.pause();
        // Pausing alone must remove the banner, before any resume.
        assertFalse(Host.shows(home, "Pengumuman: Ditarik " + tag));
        controller.resume();
        Host.await("banner again", () -> Host.shows(home, "Pengumuman: Libur " + tag));
        assertFalse(Host.shows(home, "Pengumuman: Ditarik " + tag));
        Host.tap(home, "Pengumuman: Libur " + tag);
        Intent detail = started(app, id.biz.satset.driver.ui.ComposeNotificationDetailActivity.class);
        // The detail screen receives a JSON snapshot extra whose announcement195 object carries
        // the tapped title.
        assertTrue(new JSONObject(detail.getStringExtra("snapshot")).getJSONObject("announcement195").getString("title").equals("Libur " + tag));
    }

    @Test public void logoutWaitsForTheActiveOrderThenSignsOut() throws Exception {
        HybridHomeActivity home = Robolectric.buildActivity(HybridHomeActivity.class).setup().get();
        bridge(home).action("activate");
        Host.await("online", () -> stored("drivers/" + uid).optBoolean("online"));
        String id = ride(uid);
        bridge(home).orderAction(id, "ACCEPT", "");
        Host.await("accepted", () -> uid.equals(stored("orders/" + id).optString("driverUid")));
        bridge(home).action("logout");
        Host.await("refusal", () -> Host.shows(home, "Selesaikan pesanan aktif sebelum keluar."));
        // After the refused logout the session still holds the driver's uid.
        assertEquals(uid, DriverSession.get(app).uid());
        Host.tap(home, "Oke");
        // Cancelling the active order with a reason clears the way for the second logout.
        bridge(home).orderAction(id, "CANCEL", "Ban bocor");
        Host.await("cancelled", () -> "CANCELLED".equals(stored("orders/" + id).optString("status")));
        bridge(home).action("logout");
        Intent[] splash = {null};
        Host.await("splash", () -> (splash[0] = started(app, SplashActivity.class)) != null);
        assertTrue(home.isFinishing());
        assertEquals("", DriverSession.get(app).uid());
        assertFalse(stored("drivers/" + uid).getBoolean("online"));
        // After logout the session uid is empty, the driver is stored as offline and the cached
        // profile name is cleared.
        assertEquals("", DriverRuntime.get(app).prefs("driver_profile_v1").getString("name", ""));
    }
}
