/*
 * Robolectric tests for MainActivity, each built on the application that Host.setUp returns. One
 * test grants fine location and feeds a GPS fix. It then taps the map tools, the menu, the bell
 * and the power button, checking map state, a toast, the settings panel and the started
 * activities. The other test answers the location request with denials and expects the explanation
 * to show.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import id.biz.satset.driver.ui.ComposeDriverMenuActivity;
import id.biz.satset.driver.ui.ComposeNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the older home MainActivity (its driver menu's logout is DriverMenuTest's). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used to grant permissions, to reach the shadowed LocationManager and to read the activities
     * started from the home screen.
     */
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    @Test public void mapToolsMenuBellAndPower() throws Exception {
        // Granted before setup() so the activity already holds the permission when it starts;
        // refusedLocationIsExplained grants nothing and so gets a permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TileMapView map = MapTest.map(main);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped with the current time, and Host.idle(100) below gives the activity
        // time to receive it.
        fix.setLatitude(-6.6); fix.setLongitude(106.8); fix.setAccuracy(8); fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle(100);
        // Following is switched off first so that the centre button's effect shows up as following
        // becoming true again.
        map.setFollowing(false);
        Host.tap(main, "Pusatkan lokasi driver");
        assertTrue(map.isFollowing());
        // From north-up, the compass tool turns the map with the driver's heading again.
        map.setNorthUp(true);
        Host.tap(main, "Ikuti arah kompas");
        assertFalse(map.isNorthUp());
        assertTrue(map.isFollowing());
        // No route yet: the route tool says so.
        Host.tap(main, "Tampilkan rute");
        assertEquals("Belum ada rute aktif", ShadowToast.getTextOfLatestToast());
        Host.tap(main, "Pengaturan tampilan peta");
        assertTrue(Host.shows(main, "Tampilan & Pengaturan Peta"));
        StoryboardPanels.close(main);
        Host.tap(main, "Buka menu");
        // getNextStartedActivity takes one queued intent at a time, so each check must come right
        // after its own tap: the menu first, then the bell.
        assertEquals(ComposeDriverMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Host.tap(main, "Notifikasi");
        assertEquals(ComposeNotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Host.tap(main, "Aktifkan");
        // With no order linked, the power button shows this notice instead of going online.
        assertTrue(Host.shows(main, "Order belum terhubung"));
    }

    @Test public void refusedLocationIsExplained() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permissions of the activity's own last request are reused, so the answer below
        // matches what it asked for.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The callback is called directly with the same request code; two denials are passed, so
        // every permission in the result comes back refused.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(Host.shows(main, "Izin lokasi diperlukan"));
    }
}
