/*
 * Robolectric tests for going online from the home screen and for order notifications, run against
 * the backend that Host sets up for each test with an approved driver. The first test denies and
 * then grants the permission dialogs, then drives the tracking service by hand. It feeds the
 * service a GPS fix, watches order polling fill the runtime prefs, and toggles the driver offline
 * until the service stops itself. The second test goes online through DriverRuntime, then follows
 * one order's notification as polling sees it offered, accepted and cancelled. The helpers read
 * the stored driver record, search posted notifications by title and answer queued permission
 * requests.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverTrackingService;
import id.biz.satset.driver.backend.OrderCommands;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Jobs 10 and 11: going online from home with tracking, and the order notification. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private String uid;

    /**
     * Each test gets a fresh host and an approved driver, whose uid the helpers use to build paths
     * such as drivers/<uid> and driverPresence/<uid>.
     */
    @Before public void setUp() throws Exception { app = Host.setUp(); uid = Host.approvedDriver(app, "Laki-laki"); }

    /**
     * optBoolean yields false when the field is absent, so a driver record that has never been
     * written online reads as offline.
     */
    private boolean online() { return HomeTest.stored("drivers/" + uid).optBoolean("online"); }

    /** The order notifications showing, by title (the tracking one aside). */
    private static Notification posted(Application app, String title) {
        // Returns the first notification whose EXTRA_TITLE matches, scanning everything the shadow
        // manager holds; null means none is showing, which the tests use to check that a
        // notification was removed.
        for (Notification note : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(note.extras.getString(Notification.EXTRA_TITLE))) return note;
        return null;
    }

    /** Answers the oldest open permission dialog as the driver would; returns the permissions it asked for. */
    private String[] answer(HybridHomeActivity home, boolean grant) {
        Intent request;
        // Skips other started activities until it reaches the permission request, so a request
        // must already be queued when this runs.
        do request = shadowOf(app).getNextStartedActivity(); while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction()));
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting on the shadow application as well makes later permission checks see the grant,
        // not only the result delivered below.
        if (grant) shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length];
        // The result array has one entry per requested permission, and all entries are granted or
        // all are denied together.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Hands the result back to the activity in the form of the framework's permission-result
        // intent, carrying the names and results extras.
        shadowOf(home).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    @Test public void goingOnlineNeedsPermissionsThenTracksAndPollsUntilOffline() throws Exception {
        HybridHomeActivity home = Robolectric.buildActivity(HybridHomeActivity.class).setup().get();
        HybridHomeActivity.Bridge bridge = HomeTest.bridge(home);
        // The home screen asks for location on opening; the driver says no, so "Aktifkan" asks again.
        answer(home, false);
        // Idling 1 s lets the activation attempt settle; the driver stays offline because location
        // was refused.
        bridge.action("activate"); Host.idle(1_000);
        assertFalse(online());
        // The order matters: location is asked first, then notifications; only the first name of
        // each request is checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(home, true)[0]);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer(home, true)[0]);
        // One-element array so the lambda can hand the started intent back out.
        Intent[] start = {null};
        Host.await("tracking started", () -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        assertTrue(online());
        assertEquals(DriverTrackingService.class.getName(), start[0].getComponent().getClassName());
        // The service is built from the captured start intent and started with flags 0 and startId
        // 1.
        ServiceController<DriverTrackingService> service = Robolectric.buildService(DriverTrackingService.class, start[0]).create().startCommand(0, 1);
        assertEquals("SatSet Driver aktif", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // A GPS fix reaches the presence node (the service takes one fix per 5 s of uptime).
        Host.idle(6_000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.6); fix.setLongitude(106.8); fix.setAccuracy(8); fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.await("presence", () -> HomeTest.stored("driverPresence/" + uid) != null);
        // The stored latitude must equal the simulated -6.6 within 1e-9.
        assertEquals(-6.6, HomeTest.stored("driverPresence/" + uid).getDouble("lat"), 1e-9);
        // Polling while online picks up a new offer.
        String id = HomeTest.ride(uid);
        // The runtime keeps polled orders as a string under "orders", so the new ride id showing
        // up there proves a poll ran.
        Host.await("offer polled", () -> DriverRuntime.get(app).prefs("driver_runtime_v1").getString("orders", "").contains(id));
        while (shadowOf(app).getNextStoppedService() != null) continue;
        // A second "activate" toggles the driver back offline.
        bridge.action("activate");
        Host.await("offline", () -> !online());
        Intent[] stopped = {null};
        Host.await("tracking stopped", () -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(DriverTrackingService.class.getName(), stopped[0].getComponent().getClassName());
        // The service ends through its own stopSelf, not through the test's controller.
        Host.await("service stops itself", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void offerAndStatusChangeNotifyAndOpenTheOrder() throws Exception {
        // Granted up front so the runtime can post notifications without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DriverRuntime runtime = DriverRuntime.get(app);
        boolean[] done = {false};
        // done becomes true only when the callback reports no error.
        runtime.online(true, (result, error) -> done[0] = error == null);
        Host.await("online", () -> done[0]);
        String id = HomeTest.ride(uid);
        runtime.pollOrders();
        Host.await("offer notification", () -> posted(app, "Pesanan SatSet masuk") != null);
        Notification offer = posted(app, "Pesanan SatSet masuk");
        // The text joins the service name and the destination, e.g. "Ride • Stasiun Bogor".
        assertEquals("Ride • Stasiun Bogor", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent's saved intent shows which screen opens and with which orderId.
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(RideActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("orderId"));
        RideActivity ride = Robolectric.buildActivity(RideActivity.class, open).setup().get();
        Host.await("the offer on its screen", () -> Host.shows(ride, "Stasiun Bogor"));
        // The driver accepts (as the order screen does): the status change notifies again, under the same order.
        Host.off(() -> new DriverRepository(app).command(id, OrderCommands.Action.ACCEPT, ""));
        runtime.pollOrders();
        Host.await("status notification", () -> posted(app, "Pesanan SatSet ACCEPTED") != null);
        // The offer notification is gone once the ACCEPTED one is posted for the same order.
        assertEquals(null, posted(app, "Pesanan SatSet masuk"));
        // The customer cancels: the order's notification is taken away.
        Host.stub("data", new JSONObject().put("path", "orders/" + id).put("method", "PATCH").put("body", new JSONObject().put("status", "CANCELLED")));
        runtime.pollOrders();
        // After the next poll, the order's notification is removed.
        Host.await("notification removed", () -> posted(app, "Pesanan SatSet ACCEPTED") == null);
    }
}
