package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverSession;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 26: the map with tiles, gestures, own position and heading, route and pins, heatmap and nearby drivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    /** The older home screen, which shows the map, with location allowed and GPS on. */
    private Activity open() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static TileMapView map(Activity activity) {
        return (TileMapView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** A GPS fix heading east at 5 m/s. */
    private void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat); fix.setLongitude(lon); fix.setAccuracy(8f); fix.setBearing(90f); fix.setSpeed(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** One touch event with a finger at each x,y pair. */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** True once no tile shows the grey loading placeholder (drawing also asks for missing tiles). */
    private static boolean tilesShown(View map) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        for (int x = 4; x < bitmap.getWidth(); x += 24)
            for (int y = 4; y < bitmap.getHeight(); y += 24) if (bitmap.getPixel(x, y) == 0xFFF4F7F9) return false;
        return true;
    }

    private static int zoom(TileMapView map) { return Integer.parseInt(map.locationSummary().replaceAll(".*zoom ", "")); }

    @Test public void mapShowsTilesPositionRouteAndBothLayers() throws Exception {
        // A place of its own on the 0.005° grid, so no other run's orders or drivers fall in view.
        double lat = Math.round((-6.2 - Math.random()) / 0.005) * 0.005, lon = Math.round((106.8 + Math.random()) / 0.005) * 0.005;
        String uid = Host.off(() -> { DriverSession.get(app).signUpEmail(Host.email(), "rahasia1"); return DriverSession.get(app).uid(); });
        // The driver's own presence, as the tracking service writes it; another online driver one cell away; two pickups one cell south.
        Host.off(() -> new DriverRepository(app).location(lat, lon, 8f, 90f, 5f, System.currentTimeMillis()));
        String other = "other-" + uid.substring(0, 8);
        Host.stub("data", new JSONObject().put("path", "drivers/" + other).put("method", "PUT")
                .put("body", new JSONObject().put("approvalStatus", "APPROVED").put("approved", true).put("online", true)));
        Host.stub("data", new JSONObject().put("path", "driverPresence/" + other).put("method", "PUT")
                .put("body", new JSONObject().put("lat", lat + .005).put("lng", lon + .005).put("locationUpdatedAt", System.currentTimeMillis())));
        for (int i = 0; i < 2; i++)
            Host.stub("order", new JSONObject().put("offerTo", other).put("service", "ride").put("customerName", "Pelanggan " + i)
                    .put("pickupAddress", "Halte").put("pickupLat", lat - .005).put("pickupLng", lon).put("destinationAddress", "Pasar")
                    .put("destinationLat", lat - .01).put("destinationLng", lon + .01).put("fare", 12000).put("paymentMethod", "cash"));

        Activity activity = open();
        TileMapView map = map(activity);

        // Both layers turned on from the map panel before any GPS fix: the map waits for one.
        Host.tap(activity, "Pengaturan tampilan peta");
        Host.tap(activity, "Heatmap orderan ramai, nonaktif");
        Host.tap(activity, "Driver SatSet di sekitar, nonaktif");
        assertEquals("Lapisan peta: menunggu GPS terbaru", map.mapLayersStatus());
        Host.tap(activity, "Tutup panel");

        fix(lat, lon);
        Host.await("layers", () -> map.mapLayersStatus().contains("Driver sekitar"));
        assertEquals("Heatmap: 1 area · 30 menit\nDriver sekitar: 1 · perkiraan", map.mapLayersStatus());
        assertEquals("GPS tersimpan • akurasi 8 m • zoom 18", map.locationSummary());
        assertTrue(map.isFollowing());

        // Drag pans and stops following; a pinch outwards with a twist zooms in one level and turns the map.
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_MOVE, x + 120, y + 160);
        touch(map, MotionEvent.ACTION_UP, x + 120, y + 160);
        assertFalse(map.isFollowing());
        touch(map, MotionEvent.ACTION_DOWN, x - 60, y);
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y, x + 60, y);
        touch(map, MotionEvent.ACTION_MOVE, x - 130, y - 30, x + 130, y + 30);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 130, y - 30, x + 130, y + 30);
        touch(map, MotionEvent.ACTION_UP, x - 130, y - 30);
        double[] camera = map.userCamera();
        assertEquals(19, camera[2], 0);
        assertNotEquals(90, camera[4], 1);
        assertNotEquals(lat, camera[0], 1e-5);

        // The compass brings the driver back, north up; the route tool fits an order's route with its pins.
        float density = map.getResources().getDisplayMetrics().density;
        touch(map, MotionEvent.ACTION_DOWN, 27 * density, map.getHeight() - 151 * density);
        touch(map, MotionEvent.ACTION_UP, 27 * density, map.getHeight() - 151 * density);
        assertTrue(map.isNorthUp() && map.isFollowing() && !map.hasUserCamera());
        map.setRoute(new double[]{lat - .005, lat - .002, lat + .004}, new double[]{lon, lon + .003, lon + .006});
        map.setOrderPins(lat - .005, lon, lat + .004, lon + .006);
        Host.tap(activity, "Tampilkan rute");
        assertFalse(map.isFollowing());
        int zoom = zoom(map);
        assertTrue("zoom " + zoom, zoom < 18);

        Host.await("tiles from the tile server", () -> tilesShown(map));
        Host.screenshot(map, "map");
    }

    /** Heading-up on a dense screen, more tiles show than the 32 kept otherwise: each one stays once it has loaded. */
    @Test @Config(qualifiers = "w360dp-h640dp-xxxhdpi") public void turnedDenseMapKeepsEveryTileInView() throws Exception {
        TileMapView map = map(open());
        map.setHeading(45f);
        Host.await("tiles from the tile server", () -> tilesShown(map));
    }

    @Test public void layersSayWhatIsMissing() throws Exception {
        Activity activity = open();
        TileMapView map = map(activity);
        map.setNearbyDriversEnabled(true);
        fix(-7.9666, 112.6326);
        Host.await("refusal", () -> map.mapLayersStatus().startsWith("Lapisan belum"));
        assertEquals("Lapisan belum tersinkron\nLogin Driver diperlukan.", map.mapLayersStatus());
        assertEquals("Login Driver diperlukan.", ShadowToast.getTextOfLatestToast());
        // Signed in, but the server has no fix of this driver yet.
        Host.off(() -> { DriverSession.get(app).signUpEmail(Host.email(), "rahasia1"); return null; });
        map.setNearbyDriversEnabled(false);
        map.setNearbyDriversEnabled(true);
        Host.idle(15_000);
        Host.await("layers", () -> map.mapLayersStatus().startsWith("Driver"));
        assertEquals("Driver sekitar: GPS server belum siap", map.mapLayersStatus());
    }
}
