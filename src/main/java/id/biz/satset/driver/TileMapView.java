/*
 * Draws a rotatable raster tile map in Web Mercator pixel space, with the route, order pins,
 * nearby-driver and heat layers, the GPS icon and screen overlays drawn on top. onDraw computes
 * which tiles cover the rotated viewport and calls request() for each missing one. request() loads
 * tiles on a three-thread pool from a seven-day disk cache or over HTTP, then posts the result
 * back to the UI thread, where the memory cache, pending set and backoff maps are updated. The
 * camera (latitude, longitude, zoom, heading) follows GPS through locate() and setHeading() until
 * a touch gesture calls explore(), which switches to a manual camera. Display and camera settings
 * are kept in SharedPreferences. The executor, listener and timers are tied to onAttachedToWindow
 * and onDetachedFromWindow, so those calls must bracket use.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import id.biz.satset.driver.backend.CompatiblePreferences;
import id.biz.satset.driver.backend.MapGestureGeometry;
import id.biz.satset.driver.backend.MapLayerPayload;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Peta petak raster beserta unduhan petak di latar, ikon driver, kompas,
 * zoom, rute, dan pin order.
 */
public final class TileMapView extends View {
    /**
     * One Paint is shared by every draw step. Each step sets the style, color, filter and text
     * options it needs, and several reset typeface and alignment to DEFAULT/LEFT afterwards,
     * because later steps assume those defaults.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Ratio of on-screen tile size to the 256 px source tile, held between 1 and 2. It also
     * divides the meters-per-pixel formulas, because one world pixel is shown 1/tileScale as
     * large.
     */
    private final float tileScale;
    /**
     * On-screen tile edge in pixels. For example, density 3 clamps to tileScale 2 and gives TILE
     * 512, while density 0.75 clamps to 1 and gives 256.
     */
    private final int TILE;
    private final File cache;

    /**
     * Disk tiles younger than this (604,800,000 ms) are decoded instead of downloaded. An older
     * file is still decoded as a fallback when the download yields nothing (see the result
     * expression in request).
     */
    private static final long CACHE_AGE = 1000L * 60 * 60 * 24 * 7;
    /**
     * Not final because onDetachedFromWindow shuts it down and onAttachedToWindow replaces it.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Posted by retryAfter. Clearing retryAt allows a new retry to be scheduled, and the redraw
     * makes onDraw call request() again for tiles that are still missing.
     */
    private final Runnable retryTiles = () -> {
        retryAt = 0L;
        invalidate();
    };
    /**
     * Consecutive failures per tile key, capped at 8 and fed to TileRetryPolicy.delay. A
     * successful load removes the entry.
     */
    private final Map<String, Integer> failureCounts = new HashMap<>();
    /**
     * elapsedRealtime at which the posted retryTiles callback will run, or 0 when none is posted.
     */
    private long retryAt;
    /**
     * tileGeneration is raised on detach so that worker results from before then are discarded.
     * visibleTiles is the number of tile slots the last onDraw covered, and it bounds both the LRU
     * cap and trimTileMemory.
     */
    private int tileGeneration, visibleTiles;
    /**
     * The third constructor argument makes this an access-order map, so each get() in onDraw marks
     * a tile as recently used. Insertions beyond 32 entries, or beyond the tiles the last draw
     * covered if more, drop the least recently used tile. trimTileMemory() also walks the map from
     * that end.
     */
    private final Map<String, Bitmap> loaded = new LinkedHashMap<String, Bitmap>(96, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            // Example: with 40 visible tiles the cap is 40 entries; with 12 it stays at 32.
            return size() > Math.max(32, visibleTiles);
        }
    };
    /**
     * Keys that are queued or downloading. request() refuses a key already in this set and any new
     * key once it holds 96.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Tile key mapped to the elapsedRealtime before which request() will not enqueue that key
     * again.
     */
    private final Map<String, Long> failed = new HashMap<>();
    private final MapLayersController mapLayers;
    /**
     * Distance a single finger must travel from gestureStartX/Y before a drag counts as a pan
     * rather than a tap.
     */
    private final int touchSlop;
    /**
     * downX/downY hold the last processed single-finger position for incremental panning, and
     * gestureStartX/Y hold where the slop is measured from. lastAngle, lastSpan, lastX and lastY
     * are the two-finger reference values from the previous event.
     */
    private float downX, downY, gestureStartX, gestureStartY, lastAngle, lastSpan, lastX, lastY;
    /**
     * Time in ms of the previous single tap, used for double-tap zoom. 0 means no tap is pending.
     */
    private long lastTapAt;
    /**
     * moved is set once the slop is exceeded or a second finger lands. pinched is set when a
     * second finger lands. touching spans ACTION_DOWN to UP/CANCEL; during it locate() leaves the
     * camera alone and cameraHeading() uses touchHeading.
     */
    private boolean moved, pinched, touching;

    private final SharedPreferences settings;
    /**
     * Camera centre in degrees. It starts at a fixed default until a fix or a restore replaces it.
     */
    private double latitude = -7.8711, longitude = 112.5252;
    /**
     * NaN until the first accepted locate or focusStartupLocation call. Drawing the icon and the
     * label checks for this.
     */
    private double driverLatitude = Double.NaN, driverLongitude = Double.NaN;
    /**
     * Smoothed sensor heading in [0, 360). It rotates the driver icon and, when no other mode
     * applies, the camera.
     */
    private float heading;
    /**
     * Heading captured at ACTION_DOWN, so sensor updates do not rotate the map under the finger.
     */
    private float touchHeading;
    /**
     * headingReady is false until the first setHeading, which is then taken without smoothing.
     * userCamera is set once a gesture or a restore takes the camera away from GPS.
     * orderPresentation shrinks the icon and hides the compass and location label.
     */
    private boolean headingReady, northUp, follow, manualRotation, userCamera, orderPresentation;
    private float manualHeading, accuracyMeters;
    /**
     * Pointer ids, not indices, of the two fingers tracked for pinch and rotate. -1 when no pair
     * is tracked.
     */
    private int pairA = -1, pairB = -1;
    private int activePointer = -1;
    private int routeColor = 0xFF0878F5;
    /**
     * Laid out as pickup latitude, pickup longitude, destination latitude, destination longitude.
     * Null until setOrderPins is called.
     */
    private double[] orderPins;

    /**
     * Tile zoom level; each axis has 1 << zoom tiles. colorMode is 0 to 3 and is passed, through
     * effectiveMode, to MapPalette.
     */
    private int zoom = 17, colorMode;
    private boolean autoNight, showScale, showAccuracy;
    /**
     * While autoNight is on, this reposts itself every 60 s, so the palette switches at 06.00 and
     * 18.00 even if nothing else triggers a redraw.
     */
    private final Runnable themeTick = () -> {
        invalidate();
        scheduleTheme();
    };
    /**
     * A null key, which Android delivers when the preferences are cleared, also triggers a full
     * resync. Other keys such as zoom and follow are ignored here.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener displayListener =
            (sharedPreferences, key) -> {
                if (key == null || "color".equals(key) || "auto_night".equals(key)
                        || "scale".equals(key) || "accuracy".equals(key)) {
                    syncDisplaySettings();
                }
            };
    /**
     * Each entry is {lat, lng} in drawing order; the last entry also gets the destination marker.
     */
    private final List<double[]> route = new ArrayList<>();

    public TileMapView(Context context) {
        super(context);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setSubpixelText(true);
        paint.setHinting(android.graphics.Paint.HINTING_ON);
        // Petak 256 px diperbesar sesuai kepadatan layar, paling besar dua kali.
        tileScale = Math.max(1f, Math.min(2f, getResources().getDisplayMetrics().density));
        // Rounding keeps tile edges on whole pixels, which the rounded tile positions in onDraw
        // rely on.
        TILE = Math.round(256f * tileScale);
        // The directory name carries the hex hashCode of the URL template, so a different template
        // gets its own directory and never reads another template's tiles.
        cache = new File(context.getCacheDir(),
                "map-tiles-" + Integer.toHexString(
                        "https://api.maptiler.com/maps/streets-v4/{z}/{x}/{y}.png?key=YOUR_MAPTILER_KEY"
                                .hashCode()));
        //noinspection ResultOfMethodCallIgnored
        cache.mkdirs();
        settings = CompatiblePreferences.open(context, "map_display_v1");
        // Receives this view and the same preferences, and supplies the layer snapshot, status
        // text and on/off state used when drawing.
        mapLayers = new MapLayersController(this, settings);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        autoNight = settings.getBoolean("auto_night", false);
        showScale = settings.getBoolean("scale", true);
        showAccuracy = settings.getBoolean("accuracy", true);
        // Stored values outside 0 to 3 are clamped rather than rejected.
        colorMode = Math.max(0, Math.min(3, settings.getInt("color", 0)));
        // The stored zoom is clamped to 3..19 with a default of 18.
        zoom = Math.max(3, Math.min(19, settings.getInt("zoom", 18)));
        follow = true; // GPS berjalan selalu menjadi poros peta.
        northUp = settings.getBoolean("north_up", false);
        // One-time flag: the first construction without it forces zoom 18 north-up and writes the
        // flag, so later constructions skip this block. resetSettings writes the flag back after
        // clearing.
        if (!settings.getBoolean("clear_center_map_v4", false)) {
            zoom = 18;
            northUp = true;
            settings.edit()
                    .putInt("zoom", zoom)
                    .putBoolean("north_up", true)
                    .putBoolean("fresh_map_v2", true)
                    .putBoolean("clear_center_map_v4", true)
                    .putBoolean("follow", true)
                    .apply();
        }
        // A second one-time flag that runs after the first. On a fresh install both run, so the
        // result is heading-up (northUp false) at zoom 18.
        if (!settings.getBoolean("heading_up_v176", false)) {
            northUp = false;
            settings.edit()
                    .putBoolean("north_up", false)
                    .putBoolean("heading_up_v176", true)
                    .apply();
        }
        // Shows where no tile is drawn, such as rows beyond the top or bottom of the world.
        setBackgroundColor(Color.rgb(226, 237, 250));
    }

    /**
     * Keeps at most one pending retryTiles callback and only ever moves it earlier. Example: with
     * a retry due in 8 s, a call with 2000 reschedules it to 2 s, while a call with 30000 changes
     * nothing. The delay is at least 1 ms.
     */
    private void retryAfter(long delay) {
        long candidate = SystemClock.elapsedRealtime()
                + Math.max(1L, delay);
        if (retryAt == 0L || candidate < retryAt) {
            removeCallbacks(retryTiles);
            retryAt = candidate;
            postDelayed(retryTiles, Math.max(1L, delay));
        }
    }

    /**
     * Re-reads only the display keys and leaves the camera, zoom and follow state as they are. It
     * is used by the listener, on attach and when the window becomes visible.
     */
    private void syncDisplaySettings() {
        colorMode = Math.max(0, Math.min(3, settings.getInt("color", 0)));
        autoNight = settings.getBoolean("auto_night", false);
        showScale = settings.getBoolean("scale", true);
        showAccuracy = settings.getBoolean("accuracy", true);
        scheduleTheme();
        invalidate();
    }

    /**
     * Entering order mode caps zoom at 16. Leaving it does not restore the previous zoom, and
     * neither the flag nor the capped zoom is persisted here.
     */
    public void setOrderPresentation(boolean enabled) {
        orderPresentation = enabled;
        if (enabled) {
            zoom = Math.min(zoom, 16);
        }
        invalidate();
    }

    /**
     * Priority is north-up first, then manual rotation, then the heading frozen at touch-down,
     * then the live heading. Example: with northUp and manualRotation both true, the result is 0.
     */
    private float cameraHeading() {
        if (northUp) return 0f;
        if (manualRotation) return manualHeading;
        return touching ? touchHeading : heading;
    }

    public void setRouteColor(int color) {
        routeColor = color;
        invalidate();
    }

    /**
     * Only posts while attached. onAttachedToWindow calls this again, and detach removes the
     * callback.
     */
    private void scheduleTheme() {
        removeCallbacks(themeTick);
        if (autoNight && isAttachedToWindow())
            postDelayed(themeTick, 60000L);
    }

    public boolean isAutoNight() {
        return autoNight;
    }

    public void setAutoNight(boolean value) {
        autoNight = value;
        // Persisting also reaches displayListener, whose resync reads back the same value.
        settings.edit().putBoolean("auto_night", value).apply();
        scheduleTheme();
        invalidate();
    }

    public boolean isScaleVisible() {
        return showScale;
    }

    public void setScaleVisible(boolean value) {
        showScale = value;
        settings.edit().putBoolean("scale", value).apply();
        invalidate();
    }

    public boolean isAccuracyVisible() {
        return showAccuracy;
    }

    public void setAccuracyVisible(boolean value) {
        showAccuracy = value;
        settings.edit().putBoolean("accuracy", value).apply();
        invalidate();
    }

    public boolean isHeatmapEnabled() {
        return mapLayers.heat();
    }

    public boolean isNearbyDriversEnabled() {
        return mapLayers.drivers();
    }

    public void setHeatmapEnabled(boolean value) {
        // The first argument selects the layer: true for the heat layer, false for nearby drivers,
        // matching heat() and drivers().
        mapLayers.enable(true, value);
        invalidate();
    }

    public void setNearbyDriversEnabled(boolean value) {
        mapLayers.enable(false, value);
        invalidate();
    }

    public String mapLayersStatus() {
        return mapLayers.status();
    }

    public String locationSummary() {
        // Before the first fix the text reports waiting for GPS; after it, it reports the rounded
        // accuracy and zoom.
        return Double.isFinite(driverLatitude)
                ? "GPS tersimpan • akurasi "
                + Math.round(accuracyMeters) + " m • zoom " + zoom
                : "Menunggu lokasi GPS • zoom " + zoom;
    }

    // Mode malam otomatis berlaku pukul 18.00 sampai 06.00.
    private int effectiveMode() {
        // Mode 2 is the night palette; it also selects the dark colors of the loading tile, scale
        // bar and attribution. While autoNight is on, the stored colorMode is ignored. Example:
        // hour 5 or 19 gives 2, hour 12 gives 0.
        int mode = colorMode;
        if (autoNight) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            mode = hour < 6 || hour >= 18 ? 2 : 0;
        }
        return mode;
    }

    public void setOrderPins(double pickupLatitude, double pickupLongitude, double destinationLatitude,
            double destinationLongitude) {
        // Values are stored unchecked; drawOrderPin skips any pair that is not finite or is out of
        // range.
        orderPins = new double[]{pickupLatitude, pickupLongitude, destinationLatitude, destinationLongitude};
        invalidate();
    }

    private void drawOrderPin(Canvas canvas, double latitude, double longitude, double originX, double originY,
            int color) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 85 || Math.abs(longitude) > 180) return;
        float density = getResources().getDisplayMetrics().density;
        float x = (float) (worldX(longitude) - originX);
        float y = (float) (worldY(latitude) - originY);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        Path drop = new Path();
        drop.moveTo(x, y);
        drop.lineTo(x - 8f * density, y - 13f * density);
        drop.lineTo(x + 8f * density, y - 13f * density);
        drop.close();
        canvas.drawPath(drop, paint);
        canvas.drawCircle(x, y - 13f * density, 9f * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y - 13f * density, 3f * density, paint);
    }

    public void centerAt(double lat, double lng) {
        // Invalid input is ignored silently. follow is not changed, so while following, the next
        // locate() moves the camera back to the driver.
        if (Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 85
                && Math.abs(lng) <= 180) {
            latitude = lat;
            longitude = lng;
            invalidate();
        }
    }

    /**
     * Memindahkan ikon lokasi. Kamera peta hanya ikut bergerak selama mode
     * ikuti aktif dan peta tidak sedang disentuh.
     */
    public void locate(double lat, double lng) {
        locate(lat, lng, 0f);
    }

    public void locate(double lat, double lng, float accuracy) {
        // The driver position is updated even while the map is touched; only the camera centre
        // waits. A negative accuracy becomes 0, which hides both the accuracy circle and the ±
        // suffix of the label.
        if (!Double.isFinite(lat) || !Double.isFinite(lng)
                || Math.abs(lat) > 85 || Math.abs(lng) > 180) return;
        driverLatitude = lat;
        driverLongitude = lng;
        accuracyMeters = Math.max(0f, accuracy);
        if (follow && !touching) {
            latitude = lat;
            longitude = lng;
        }
        mapLayers.location(lat, lng);
        invalidate();
    }

    /**
     * Pusat pertama langsung menjadi lokasi driver, dengan kamera kembali
     * mengikuti driver pada zoom 18.
     */
    public void focusStartupLocation(double lat, double lng, float accuracy) {
        if (!Double.isFinite(lat) || !Double.isFinite(lng)
                || Math.abs(lat) > 85 || Math.abs(lng) > 180) return;
        driverLatitude = lat;
        driverLongitude = lng;
        latitude = lat;
        longitude = lng;
        accuracyMeters = Math.max(0f, accuracy);
        follow = true;
        northUp = false;
        manualRotation = false;
        userCamera = false;
        zoom = 18;
        mapLayers.location(lat, lng);
        // Rute lama dan petak yang sudah dimuat dibuang untuk kamera baru.
        route.clear();
        loaded.clear();
        // Persisted so the next construction starts with the same follow, heading-up and zoom
        // state.
        settings.edit()
                .putBoolean("follow", true)
                .putBoolean("north_up", false)
                .putInt("zoom", zoom)
                .apply();
        invalidate();
    }

    /**
     * Clears every manual camera mode. Without a fix yet, only the flags change, and the next
     * locate() centres the camera because follow is now true.
     */
    public void centerOnDriver() {
        userCamera = false;
        manualRotation = false;
        northUp = false;
        follow = true;
        settings.edit().putBoolean("follow", true).apply();
        if (!Double.isNaN(driverLatitude)) {
            latitude = driverLatitude;
            longitude = driverLongitude;
            invalidate();
        }
    }

    /**
     * Memusatkan ke driver dengan zoom minimal 18 dan mengosongkan catatan
     * petak yang gagal agar segera diunduh ulang.
     */
    public void centerOnDriverClose() {
        // With no retry time recorded, request() enqueues previously failed tiles on the next draw
        // instead of waiting out their backoff.
        failed.clear();
        failureCounts.clear();
        // A zoom above 18 is kept; only lower zooms are raised.
        zoom = Math.max(18, zoom);
        loaded.clear();
        settings.edit().putInt("zoom", zoom).apply();
        centerOnDriver();
    }

    public void setHeading(float degrees) {
        if (!Float.isFinite(degrees))
            return;
        // Normalises into [0, 360): -30 becomes (-30 + 360) % 360 = 330, and 725 becomes 5.
        float target = (degrees % 360f + 360f) % 360f;
        if (!headingReady) {
            heading = target;
            headingReady = true;
        } else {
            // Gerak dipendekkan melalui sudut singkat agar poros utara
            // tidak melonjak saat perubahan melewati 359°→0°.
            float delta = ((target - heading + 540f) % 360f) - 180f;
            heading = (heading + delta * .24f + 360f) % 360f;
        }
        invalidate();
    }

    public boolean isNorthUp() {
        return northUp;
    }

    public void setNorthUp(boolean value) {
        // Also drops the manual rotation, so setNorthUp(false) returns to the live heading rather
        // than the last twisted angle.
        northUp = value;
        manualRotation = false;
        settings.edit().putBoolean("north_up", value).apply();
        invalidate();
    }

    public boolean isFollowing() {
        return follow;
    }

    public void setFollowing(boolean value) {
        // With true, centerOnDriver also clears north-up and the manual camera, so following
        // always means heading-up.
        follow = value;
        settings.edit().putBoolean("follow", value).apply();
        if (value)
            centerOnDriver();
        invalidate();
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setColorMode(int value) {
        colorMode = Math.max(0, Math.min(3, value));
        settings.edit().putInt("color", colorMode).apply();
        invalidate();
    }

    public void resetSettings() {
        colorMode = 0;
        autoNight = false;
        showScale = true;
        showAccuracy = true;
        scheduleTheme();
        follow = true;
        northUp = false;
        manualRotation = false;
        userCamera = false;
        zoom = 18;
        // The zoom may change, so bitmaps for the old zoom are dropped; their files stay on disk.
        loaded.clear();
        mapLayers.enable(true, false);
        mapLayers.enable(false, false);
        // Tanda pemasangan awal ditulis kembali setelah clear() agar
        // pengaturan kamera awal di konstruktor tidak berjalan lagi.
        settings.edit()
                .clear()
                .putBoolean("clear_center_map_v4", true)
                .putBoolean("fresh_map_v2", true)
                .putInt("zoom", 18)
                .putBoolean("north_up", false)
                .putBoolean("heading_up_v176", true)
                .apply();
        // Runs after the clearing edit, so its follow=true write lands in the freshly cleared
        // preferences.
        centerOnDriver();
        invalidate();
    }

    public void zoomIn() {
        // Allows level 20, one above the constructor's clamp, so a stored 20 reloads as 19.
        zoom = Math.min(20, zoom + 1);
        settings.edit().putInt("zoom", zoom).apply();
        // Keys include the zoom, so the old bitmaps could not be reused at the new level; the disk
        // cache still holds them.
        loaded.clear();
        invalidate();
    }

    public void zoomOut() {
        zoom = Math.max(3, zoom - 1);
        settings.edit().putInt("zoom", zoom).apply();
        loaded.clear();
        invalidate();
    }

    public void setRoute(double[] lats, double[] lngs) {
        route.clear();
        if (lats != null && lngs != null) {
            // Points are paired by index; extra entries in the longer array are ignored. A null
            // array leaves the route empty.
            int n = Math.min(lats.length, lngs.length);
            for (int i = 0; i < n; i++)
                route.add(new double[] { lats[i], lngs[i] });
        }
        invalidate();
    }

    public void clearRoute() {
        route.clear();
        invalidate();
    }

    public boolean hasRoute() {
        // A single point is neither drawn nor fitted.
        return route.size() > 1;
    }

    public void fitRoute() {
        // Does nothing while a finger is down or the user has taken the camera, so a route update
        // cannot pull the view away from manual exploring.
        if (touching || userCamera || route.size() < 2)
            return;
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (double[] point : route) {
            minLat = Math.min(minLat, point[0]);
            maxLat = Math.max(maxLat, point[0]);
            minLng = Math.min(minLng, point[1]);
            maxLng = Math.max(maxLng, point[1]);
        }
        // The centre is the midpoint in degrees of the bounding box, not of its Mercator
        // projection.
        latitude = (minLat + maxLat) / 2;
        longitude = (minLng + maxLng) / 2;
        follow = false;
        int start = orderPresentation ? 17 : 19;
        // Tries zooms from 19 (17 in order mode) downward until the box fits 72% of the width and
        // 58% of the height. Example: a box 3000 px wide at 19 on a 1000 px view needs 720 or
        // less; 17 gives 750, 16 gives 375, so 16 is kept if the height fits. If no level fits, as
        // with a view not yet laid out, the zoom ends at 3.
        for (int candidate = start; candidate >= 3; candidate--) {
            zoom = candidate;
            double width = Math.abs(worldX(maxLng) - worldX(minLng));
            double height = Math.abs(worldY(maxLat) - worldY(minLat));
            if (width < getWidth() * .72 && height < getHeight() * .58)
                break;
        }
        settings.edit().putInt("zoom", zoom).putBoolean("follow", false).apply();
        loaded.clear();
        invalidate();
    }

    private double worldX(double lng) {
        // Longitude to world pixels at the current zoom. Example: lng 0 at zoom 1 with TILE 256
        // gives 0.5 × 2 × 256 = 256, the middle of a 512 px world.
        return (lng + 180.0) / 360.0 * (1 << zoom) * TILE;
    }

    private double worldY(double lat) {
        // ±85.0511° is the Mercator latitude at which the world becomes square, so y stays within
        // 0 to the world size. Latitude 0 maps to exactly half the world height.
        lat = Math.max(-85.0511, Math.min(85.0511, lat));
        double rad = Math.toRadians(lat);
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2;
        return y * (1 << zoom) * TILE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The palette filter is applied only while tiles are drawn and is removed again after the
        // tile loop.
        ColorMatrix matrix = MapPalette.matrix(effectiveMode());
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The focus point sits 33 dp below the view centre (half of 66 dp). zoomAt and rotateAt
        // use the same formula, so all three must change together.
        double panelOffset = 66d * getResources().getDisplayMetrics().density;
        double focusY = (getHeight() + panelOffset) / 2d;
        // World pixel at the top-left of the unrotated screen; every later map coordinate is drawn
        // as a world pixel minus this origin.
        double originX = worldX(longitude) - getWidth() / 2.0;
        double originY = worldY(latitude) - focusY;
        float cameraHeading = cameraHeading();
        float degrees = -cameraHeading;
        paint.setStyle(Paint.Style.FILL);
        // Offsets from the camera's world pixel that enclose the rotated screen. By their use
        // below, indices 0 and 2 are the left and right extents, 1 and 3 the top and bottom.
        double[] viewport = MapGestureGeometry.viewport(getWidth(), getHeight(),
                focusY, cameraHeading);

        canvas.save();
        // Everything until the matching restore is drawn in the map frame, turned about the focus
        // point so that the camera heading points up.
        canvas.rotate(degrees, getWidth() / 2f, (float) focusY);

        int firstX = (int) Math.floor((worldX(longitude) + viewport[0]) / TILE);
        int firstY = (int) Math.floor((worldY(latitude) + viewport[1]) / TILE);
        int lastX = (int) Math.floor((worldX(longitude) + viewport[2]) / TILE);
        int lastY = (int) Math.floor((worldY(latitude) + viewport[3]) / TILE);
        // Counts rows outside the world too, although those are skipped below. Example: columns
        // 10..13 and rows 5..9 give 4 × 5 = 20.
        visibleTiles = (lastX - firstX + 1) * (lastY - firstY + 1);

        for (int x = firstX; x <= lastX; x++) {
            for (int y = firstY; y <= lastY; y++) {
                int count = 1 << zoom;
                if (y < 0 || y >= count)
                    continue;
                // Wraps columns around the antimeridian: with count 8, x = -1 becomes 7 and x = 9
                // becomes 1. Rows are not wrapped, so above and below the world only the
                // background shows.
                int tileX = ((x % count) + count) % count;
                // Also serves as the disk file name. It includes the zoom, so levels never share
                // an entry.
                String key = "osm-sharp-v6-" + zoom + "-" + tileX + "-" + y;
                Bitmap bitmap = loaded.get(key);
                // Rounded to whole pixels so neighbouring tiles meet without hairline seams.
                float left = Math.round(x * TILE - originX);
                float top = Math.round(y * TILE - originY);
                // Requesting on every frame is fine, because request() itself drops duplicates, a
                // full queue and tiles still in backoff.
                if (bitmap == null) {
                    drawLoadingTile(canvas, left, top);
                    request(key, zoom, tileX, y);
                } else {
                    canvas.drawBitmap(bitmap, null,
                            new RectF(left, top, left + TILE, top + TILE), paint);
                }
            }
        }

        paint.setColorFilter(null);
        drawMapLayers(canvas, originX, originY, degrees);

        if (route.size() > 1) {
            Path line = new Path();
            boolean first = true;
            for (double[] point : route) {
                float x = (float) (worldX(point[1]) - originX);
                float y = (float) (worldY(point[0]) - originY);
                if (first) {
                    line.moveTo(x, y);
                    first = false;
                } else
                    line.lineTo(x, y);
            }
            // A 10 dp white stroke under the 6 dp coloured stroke gives the route an outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10 * getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            canvas.drawPath(line, paint);
            paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
            paint.setColor(routeColor);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            // The last route point gets the destination marker.
            double[] destination = route.get(route.size() - 1);
            float destinationX = (float) (worldX(destination[1]) - originX);
            float destinationY = (float) (worldY(destination[0]) - originY);
            paint.setColor(0xFFE6213C);
            canvas.drawCircle(destinationX, destinationY,
                    10 * getResources().getDisplayMetrics().density, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(destinationX, destinationY,
                    4 * getResources().getDisplayMetrics().density, paint);
        }

        if (orderPins != null) {
            // The pickup pin is drawn first, so the destination pin overlaps it where they meet.
            drawOrderPin(canvas, orderPins[0], orderPins[1], originX, originY, 0xFF00A342);
            drawOrderPin(canvas, orderPins[2], orderPins[3], originX, originY, 0xFFE72735);
        }

        if (!Double.isNaN(driverLatitude)) {
            float x = (float) (worldX(driverLongitude) - originX);
            float y = (float) (worldY(driverLatitude) - originY);
            if (showAccuracy && accuracyMeters > 0) {
                // 156543.03392 is the ground resolution in meters of a 256 px Web Mercator pixel
                // at zoom 0 on the equator; it is scaled by cos(latitude) and divided by 2^zoom
                // and tileScale. Example: zoom 18, latitude 0, tileScale 2 gives about 0.2986
                // m/px, so 15 m of accuracy draws a radius of about 50 px.
                double metersPerPixel = 156543.03392
                        * Math.cos(Math.toRadians(driverLatitude))
                        / (((1 << zoom) * (double) tileScale));
                // The radius is capped at the screen diagonal, so a very poor fix cannot produce a
                // huge circle.
                float radius = (float) Math.min(Math.hypot(getWidth(), getHeight()),
                        Math.max(0d, accuracyMeters / metersPerPixel));
                paint.setColor(0x0B3A8DFF);
                canvas.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
                paint.setColor(0x2A3A8DFF);
                canvas.drawCircle(x, y, radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Ikon driver diputar mengikuti arah hadap terakhir.
            float density = getResources().getDisplayMetrics().density;
            // Order mode shrinks the whole icon, shadow offset included, to 72%.
            float pageScale = orderPresentation ? .72f : 1f;
            float outer = 21f * density * pageScale;
            paint.setColor(0x33000000);
            canvas.drawCircle(x + 2f * density * pageScale,
                    y + 3f * density * pageScale, outer, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, outer, paint);
            paint.setColor(0xFF0878F5);
            canvas.drawCircle(x, y, 17f * density * pageScale, paint);
            canvas.save();
            // The icon is rotated by the live heading inside a frame already turned by
            // -cameraHeading. In heading-up mode the two cancel and the arrow points up; in
            // north-up mode it shows the real heading.
            canvas.rotate(heading, x, y);
            Path pointer = new Path();
            pointer.moveTo(x, y - 12f * density * pageScale);
            pointer.lineTo(x - 7f * density * pageScale, y + 8f * density * pageScale);
            pointer.lineTo(x, y + 2f * density * pageScale);
            pointer.lineTo(x + 7f * density * pageScale, y + 8f * density * pageScale);
            pointer.close();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pointer, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        // From here on, drawing is in screen space and is not rotated.
        canvas.restore();
        drawLocationLabel(canvas, originX, originY, focusY, degrees);
        drawCompass(canvas);
        drawMapLayersStatus(canvas);
        if (showScale)
            drawScale(canvas);

        // The attribution sits at the bottom-left, with a light color in night mode and a dark one
        // otherwise.
        paint.setColor(effectiveMode() == 2 ? 0xFFD9E4F2 : 0xFF435466);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText("https://api.maptiler.com/maps/streets-v4/{z}/{x}/{y}.png?key=YOUR_MAPTILER_KEY"
                .isEmpty() ? "© OpenStreetMap contributors"
                        : "© MapTiler • © OpenStreetMap contributors",
                10, getHeight() - 12, paint);
    }

    private void drawMapLayers(Canvas canvas, double originX, double originY, float degrees) {
        // A null snapshot means there is no layer data yet, and nothing is drawn.
        MapLayerPayload payload = mapLayers.snapshot();
        if (payload == null) return;
        float density = getResources().getDisplayMetrics().density;
        paint.setColorFilter(null);
        paint.setStyle(Paint.Style.FILL);
        if (mapLayers.heat()) {
            for (MapLayerPayload.Cell point : payload.heat) {
                float x = (float) (worldX(point.lon) - originX);
                float y = (float) (worldY(point.lat) - originY);
                double metersPerPixel = 156543.03392
                        * Math.cos(Math.toRadians(point.lat))
                        / (((1 << zoom) * (double) tileScale));
                // Aims for a 400 m radius on the ground, clamped to 35–200 dp. Example: zoom 16,
                // latitude 0, tileScale 2 gives about 1.194 m/px and 335 px, which at density 2
                // lies inside 70–400 px.
                float radius = (float) Math.max(35f * density,
                        Math.min(200f * density, 400.0 / metersPerPixel));
                if (x + radius < 0 || y + radius < 0
                        || x - radius > getWidth() || y - radius > getHeight()) continue;
                // Cells with 8 or more get the strongest centre color, 4–7 the middle one, and the
                // rest the weakest.
                int centre = point.count >= 8 ? 0x80E60016
                        : point.count >= 4 ? 0x75FF7900 : 0x65FFB800;
                RadialGradient glow = new RadialGradient(x, y, radius,
                        new int[]{centre, 0x35FFB700, 0x00FFCB00},
                        new float[]{0f, .45f, 1f},
                        Shader.TileMode.CLAMP);
                // The shader is cleared after each circle, so later fills stay solid.
                paint.setShader(glow);
                canvas.drawCircle(x, y, radius, paint);
                paint.setShader(null);
            }
        }
        if (mapLayers.drivers()) {
            for (MapLayerPayload.Cell car : payload.drivers) {
                float x = (float) (worldX(car.lon) - originX);
                float y = (float) (worldY(car.lat) - originY);
                float radius = 12f * density;
                paint.setColor(0x2500357C);
                canvas.drawCircle(x + density, y + 2f * density,
                        radius + 3f * density, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius + 2f * density, paint);
                paint.setColor(0xFF0755C9);
                canvas.drawCircle(x, y, radius, paint);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(11f * density);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(Color.WHITE);
                canvas.save();
                // Label tetap tegak meski peta berputar.
                canvas.rotate(-degrees, x, y);
                canvas.drawText(String.valueOf(car.count), x, y + 4f * density, paint);
                canvas.restore();
            }
        }
        // Restores the defaults that later steps assume, after the driver labels changed them.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawMapLayersStatus(Canvas canvas) {
        // Kotak status lapisan peta, paling banyak dua baris.
        if (!mapLayers.heat() && !mapLayers.drivers()) return;
        String status = mapLayers.status();
        // A limit of 3 leaves any further lines joined in the third piece, and only the first two
        // pieces are drawn. An empty status shows a preparing message instead.
        String[] lines = (status.isEmpty()
                ? "Menyiapkan lapisan peta…"
                : status).split("\\n", 3);
        float density = getResources().getDisplayMetrics().density;
        float left = 12f * density;
        float top = 76f * density;
        float width = Math.max(30f * density, getWidth() - 84f * density);
        // The box is 45 dp tall for two lines and 28 dp for one.
        float height = (lines.length > 1 ? 45 : 28) * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColorFilter(null);
        paint.setColor(0xF5FFFFFF);
        float corner = 10f * density;
        canvas.drawRoundRect(left, top, left + width, top + height, corner, corner, paint);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(10f * density);
        paint.setColor(0xFF12436E);
        for (int row = 0; row < Math.min(2, lines.length); row++) {
            // Each line is cut with an ellipsis to the box width minus 16 dp of padding.
            canvas.drawText(TextUtils.ellipsize(lines[row], new TextPaint(paint),
                    width - 16f * density, TextUtils.TruncateAt.END).toString(),
                    left + 8f * density, top + (row * 16 + 18) * density, paint);
        }
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Membatasi petak di memori menurut ukuran bitmap yang nyata, bukan hanya
     * jumlahnya.
     */
    private void trimTileMemory() {
        // 24 MiB, which is 25,165,824 bytes. It is called after every loaded.put, and the total is
        // summed again on each call.
        final long maximumBytes = 24L * 1024L * 1024L;
        long bytes = 0L;
        for (Bitmap bitmap : loaded.values())
            bytes += bitmap.getAllocationByteCount();
        // The iterator of an access-order map starts at the least recently used tile, so those are
        // evicted first.
        Iterator<Map.Entry<String, Bitmap>> entries = loaded.entrySet().iterator();
        // The tiles the last draw covered (at least one) are always kept, even if they alone are
        // over the limit. Example: an ARGB_8888 tile of 512×512 uses 1,048,576 bytes, so 24 MiB
        // holds 24 such tiles, fewer than the 32-entry cap.
        while (bytes > maximumBytes && loaded.size() > Math.max(1, visibleTiles) && entries.hasNext()) {
            Map.Entry<String, Bitmap> eldest = entries.next();
            bytes -= eldest.getValue().getAllocationByteCount();
            entries.remove();
        }
    }

    private void drawLocationLabel(Canvas canvas, double originX, double originY,
            double focusY, float degrees) {
        // Hidden in order mode and before the first fix.
        if (orderPresentation || !Double.isFinite(driverLatitude)) return;
        double rotatedX = worldX(driverLongitude) - originX;
        double rotatedY = worldY(driverLatitude) - originY;
        double radians = Math.toRadians(degrees);
        double centreX = getWidth() / 2.0;
        // This runs after the canvas restore, so the icon's screen position is found by rotating
        // it about (centre, focusY) by the same degrees the canvas used. Example: at 90°, a point
        // 100 px right of centre lands 100 px below the focus.
        double x = centreX + (rotatedX - centreX) * Math.cos(radians)
                - (rotatedY - focusY) * Math.sin(radians);
        double y = focusY + (rotatedX - centreX) * Math.sin(radians)
                + (rotatedY - focusY) * Math.cos(radians);
        float pinX = (float) x;
        float pinY = (float) y;
        float density = getResources().getDisplayMetrics().density;
        // No label is drawn while the driver is off screen.
        if (pinX < 0 || pinX > getWidth() || pinY < 0 || pinY > getHeight())
            return;
        String text = accuracyMeters > 0
                ? "Lokasi saya · GPS ±" + Math.round(accuracyMeters) + " m"
                : "Lokasi saya";
        paint.setStyle(Paint.Style.FILL);
        paint.setColorFilter(null);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(11f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float boxWidth = paint.measureText(text) + 20f * density;
        // The box sits 36 dp below the icon centre, clear of the 21 dp icon, and stays upright
        // whatever the camera heading.
        float boxTop = pinY + 36f * density;
        paint.setColor(0xEFFFFFFF);
        canvas.drawRoundRect(pinX - boxWidth / 2f, boxTop - 13f * density,
                pinX + boxWidth / 2f, boxTop + 9f * density,
                10f * density, 10f * density, paint);
        paint.setColor(0xFF063C86);
        canvas.drawText(text, pinX, boxTop + 2f * density, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawScale(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // Uses the camera latitude, not the driver's, so the scale matches the middle of the map.
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(latitude))
                / (Math.pow(2, zoom) * tileScale);
        // Aims at about 88 dp of ground distance, then rounds down to 1, 2 or 5 × 10^n. Example:
        // 0.3 m/px at density 2 gives 52.8 m; power 10, fraction 5.28, so 50 m and a bar 50 / 0.3
        // ≈ 167 px long.
        double target = metersPerPixel * 88.0 * density;
        double power = Math.pow(10, Math.floor(Math.log10(target)));
        double fraction = target / power;
        double chosen = (fraction >= 5 ? 5 : fraction >= 2 ? 2 : 1) * power;
        float width = (float) (chosen / metersPerPixel);
        float left = 14f * density;
        // Raised 101 dp above the bottom normally and 26 dp in order mode.
        float lower = getHeight() - (orderPresentation ? 26 : 101) * density;
        paint.setColor(effectiveMode() == 2 ? 0xFFE6EDF5 : 0xFF142B49);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        canvas.drawLine(left, lower, left + width, lower, paint);
        canvas.drawLine(left, lower - 5f * density, left, lower, paint);
        canvas.drawLine(left + width, lower - 5f * density, left + width, lower, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(11f * density);
        String label = chosen >= 1000
                ? String.format(Locale.US, "%.1f km", chosen / 1000)
                : Math.round(chosen) + " m";
        canvas.drawText(label, left, lower - 8f * density, paint);
    }

    private void drawLoadingTile(Canvas canvas, float left, float top) {
        // Penapis warna palet dilepas sementara agar latar petak tidak ikut diwarnai.
        ColorFilter saved = paint.getColorFilter();
        paint.setColorFilter(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(effectiveMode() == 2 ? 0xFF172338 : 0xFFF4F7F9);
        // One extra pixel on each side covers gaps left by rounding between neighbouring
        // placeholders.
        canvas.drawRect(left, top, left + TILE + 1f, top + TILE + 1f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(effectiveMode() == 2 ? 0xFF24364E : 0xFFE4EAEF);
        canvas.drawLine(left, top + TILE * .5f, left + TILE, top + TILE * .5f, paint);
        canvas.drawLine(left + TILE * .5f, top, left + TILE * .5f, top + TILE, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColorFilter(saved);
    }

    /**
     * Hidden in order mode. onTouchEvent hit-tests a 22 dp radius around the same 27 dp / 151 dp
     * point, so both must move together.
     */
    private void drawCompass(Canvas canvas) {
        if (orderPresentation) return;
        float density = getResources().getDisplayMetrics().density;
        float x = 27f * density;
        float y = getHeight() - 151f * density;
        float radius = 13f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x22000000);
        canvas.drawCircle(x + 2f * density, y + 3f * density, radius + 2f * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius, paint);
        canvas.save();
        // Counter-rotates by the camera heading so the red needle points to map north; the N label
        // is drawn afterwards and stays upright.
        canvas.rotate(-cameraHeading(), x, y);
        Path north = new Path();
        north.moveTo(x, y - radius * .68f);
        north.lineTo(x - radius * .24f, y);
        north.lineTo(x + radius * .24f, y);
        north.close();
        paint.setColor(0xFFE6213C);
        canvas.drawPath(north, paint);
        Path south = new Path();
        south.moveTo(x, y + radius * .68f);
        south.lineTo(x - radius * .22f, y);
        south.lineTo(x + radius * .22f, y);
        south.close();
        paint.setColor(0xFFB7C0CC);
        canvas.drawPath(south, paint);
        canvas.restore();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(9f * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFF142B49);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("N", x, y - radius * .76f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Runs on the UI thread from onDraw. pending, failed and loaded are plain collections and are
     * only changed on this thread: here and in the runnable posted back from the worker.
     */
    private void request(String key, int z, int x, int y) {
        Long retryAfter = failed.get(key);
        // Petak gagal tidak langsung diantre ulang setiap kali peta digambar.
        if (executor.isShutdown() || pending.size() >= 96 || pending.contains(key)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Still in backoff: only a redraw at the retry time is scheduled, through the shared
        // retryTiles callback.
        if (retryAfter != null && now < retryAfter) {
            retryAfter(retryAfter - now);
            return;
        }
        failed.remove(key);
        pending.add(key);
        // Captured so that the posted result can tell whether the view was detached since this
        // request.
        int generation = tileGeneration;
        executor.execute(() -> {
            File file = new File(cache, key + ".png");
            Bitmap bitmap = null;
            int failureCode = 0;
            long retryAfterSeconds = 0L;
            try {
                // A fresh disk file skips the network and also skips sharpening, because the file
                // already holds the sharpened image.
                if (file.exists() && System.currentTimeMillis() - file.lastModified() < CACHE_AGE)
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    String address = TileRequestPolicy.url(
                            "https://api.maptiler.com/maps/streets-v4/{z}/{x}/{y}.png?key=YOUR_MAPTILER_KEY",
                            z, x, y);
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestProperty("User-Agent",
                            "SatSetDriver/1.3.2 (id.biz.satset.driver)");
                    connection.setRequestProperty("Accept",
                            "image/png,image/*;q=0.8");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try {
                        // Every non-200 code, and 0 if the call throws, is handed to
                        // TileRetryPolicy as the failure code.
                        failureCode = connection.getResponseCode();
                        if (failureCode == 429) {
                            try {
                                // Only the seconds form of Retry-After parses; a missing or
                                // date-form header leaves 0.
                                retryAfterSeconds = Long.parseLong(
                                        connection.getHeaderField("Retry-After"));
                            } catch (Exception ignored) {
                                // Header hanya nasihat. Backoff lokal tetap berlaku.
                            }
                        }
                        if (failureCode == 200) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at the source's pixel size in ARGB_8888 instead of scaling
                            // by screen density.
                            options.inScaled = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            bitmap = BitmapFactory.decodeStream(connection.getInputStream(),
                                    null, options);
                            // Anything wider or taller than 1024 px is resampled to exactly 512 ×
                            // 512, whatever its aspect ratio.
                            if (bitmap != null && (bitmap.getWidth() > 1024
                                    || bitmap.getHeight() > 1024)) {
                                Bitmap small = Bitmap.createScaledBitmap(bitmap,
                                        512, 512, true);
                                if (small != bitmap) bitmap.recycle();
                                bitmap = small;
                            }
                            if (bitmap != null) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                // Sharpening works on a copied int array, so the tile's pixels
                                // briefly exist twice in memory.
                                int[] pixels = new int[width * height];
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                pixels = MapSharpness.apply(pixels, width, height);
                                Bitmap sharpened = Bitmap.createBitmap(pixels, width, height,
                                        Bitmap.Config.ARGB_8888);
                                bitmap.recycle();
                                bitmap = sharpened;
                            }
                            if (bitmap != null) {
                                // The sharpened result is what goes to disk, so later cache hits
                                // need no further processing.
                                try (FileOutputStream output = new FileOutputStream(file)) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (Exception ignored) {
                // Petak yang sudah terurai tetap dipakai meski penyimpanan gagal.
            }
            // When nothing was decoded, an existing file is decoded even if it is older than
            // CACHE_AGE, so a failed refresh still shows the old tile.
            Bitmap result = bitmap != null
                    ? bitmap
                    : file.exists()
                    ? BitmapFactory.decodeFile(file.getAbsolutePath())
                    : null;
            int finalFailureCode = failureCode;
            long finalRetryAfterSeconds = retryAfterSeconds;
            post(() -> {
                // A result from an earlier generation is dropped before touching any state. Detach
                // already cleared pending.
                if (generation != tileGeneration) return;
                pending.remove(key);
                // After shutdown, a same-generation result is removed from pending but not stored.
                if (executor.isShutdown()) return;
                if (result != null) {
                    failureCounts.remove(key);
                    loaded.put(key, result);
                    trimTileMemory();
                    invalidate();
                } else {
                    // Example: a third failure in a row passes 3; the count stops rising at 8.
                    int consecutiveFailures = Math.min(8,
                            failureCounts.getOrDefault(key, 0) + 1);
                    failureCounts.put(key, consecutiveFailures);
                    long delay = TileRetryPolicy.delay(consecutiveFailures,
                            finalFailureCode, finalRetryAfterSeconds);
                    failed.put(key, SystemClock.elapsedRealtime() + delay);
                    // Keeps at most 256 backoff entries by removing whichever key the HashMap
                    // iterates first, which need not be the oldest.
                    if (failed.size() > 256) {
                        String staleKey = failed.keySet().iterator().next();
                        failed.remove(staleKey);
                        failureCounts.remove(staleKey);
                    }
                    // Makes sure a redraw happens once this tile's backoff ends, so it is
                    // requested again without other triggers.
                    retryAfter(delay);
                }
            });
        });
    }

    public boolean hasUserCamera() {
        return userCamera;
    }

    /** Jari sedang menggerakkan kamera, tetapi GPS masih boleh mencatat lokasi. */
    public boolean isInteracting() {
        return touching;
    }

    public double[] userCamera() {
        // Layout: latitude, longitude, zoom, 1 or 0 for north-up, and heading. Null unless a
        // gesture or restore has taken the camera.
        return userCamera
                ? new double[] {
                latitude,
                longitude,
                zoom,
                northUp ? 1 : 0,
                cameraHeading()
        }
                : null;
    }

    public void restoreUserCamera(double[] value) {
        // Accepts only the five-element layout of userCamera(), with every value finite; anything
        // else is ignored as a whole.
        if (value == null || value.length != 5)
            return;
        for (double item : value) {
            if (!Double.isFinite(item))
                return;
        }
        latitude = value[0];
        longitude = value[1];
        // The cast truncates and the value is not clamped.
        zoom = (int) value[2];
        northUp = value[3] == 1;
        // Restored as a manual rotation. With north-up restored, cameraHeading still returns 0
        // because north-up takes priority.
        manualHeading = (float) value[4];
        manualRotation = true;
        follow = false;
        userCamera = true;
        invalidate();
    }

    /**
     * Moves the camera from GPS control to user control and persists follow=false. Callers run it
     * before changing the centre, so the next locate() does not snap back.
     */
    private void explore() {
        if (!manualRotation) {
            // Arah kamera saat ini dipertahankan sebagai arah manual agar
            // peta tidak melompat saat sentuhan pertama.
            manualHeading = cameraHeading();
            manualRotation = true;
        }
        follow = false;
        userCamera = true;
        settings.edit().putBoolean("follow", false).apply();
    }

    /**
     * Inverse of worldX/worldY at the current zoom. X wraps around the world and Y is clamped.
     * Example: xw at 1.25 × total wraps to 0.25, giving longitude -90; y at total / 2 gives
     * latitude 0.
     */
    private void worldCenter(double xw, double yw) {
        double total = (1 << zoom) * (double) TILE;
        double wrappedX = ((xw % total) + total) % total;
        double y = Math.max(0d, Math.min(total, yw));
        longitude = wrappedX / total * 360d - 180d;
        latitude = Math.max(-85.0511, Math.min(85.0511,
                Math.toDegrees(Math.atan(Math.sinh(
                        Math.PI - 2d * Math.PI * y / total)))));
    }

    private double[] unrotate(double x, double y) {
        return MapGestureGeometry.unrotate(x, y, cameraHeading());
    }

    private void panPixels(double dx, double dy) {
        // The screen delta is turned back into map-frame pixels, and the centre moves the opposite
        // way, so the content follows the finger at any heading.
        double[] delta = unrotate(dx, dy);
        worldCenter(worldX(longitude) - delta[0], worldY(latitude) - delta[1]);
    }

    /**
     * Zooms while the world point under (screenX, screenY) stays under that screen point. The
     * target is clamped to 3..20, and nothing happens if it equals the current zoom.
     */
    private void zoomAt(int nextZoom, float screenX, float screenY) {
        nextZoom = Math.max(3, Math.min(20, nextZoom));
        if (nextZoom == zoom)
            return;
        double focusY = (getHeight() + 66d
                * getResources().getDisplayMetrics().density) / 2d;
        // Computed before zoom is assigned, because worldX/worldY must still use the old level.
        double[] focus = MapGestureGeometry.zoomCenter(worldX(longitude), worldY(latitude),
                screenX - getWidth() / 2d, screenY - focusY, cameraHeading(),
                nextZoom - zoom);
        zoom = nextZoom;
        worldCenter(focus[0], focus[1]);
        loaded.clear();
        settings.edit().putInt("zoom", zoom).apply();
    }

    /**
     * Picks the first two pointer indices other than removedIndex, which is the finger lifting (-1
     * for none). With fewer than two, it clears the pair. Ids are stored because pointer indices
     * shift between events.
     */
    private void beginPinch(MotionEvent event, int removedIndex) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == removedIndex)
                continue;
            if (first < 0)
                first = i;
            else {
                second = i;
                break;
            }
        }
        if (second < 0) {
            pairA = -1;
            pairB = -1;
            lastSpan = 0;
            return;
        }
        pairA = event.getPointerId(first);
        pairB = event.getPointerId(second);
        lastSpan = (float) Math.hypot(
                event.getX(second) - event.getX(first),
                event.getY(second) - event.getY(first));
        lastAngle = (float) Math.toDegrees(Math.atan2(
                event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
        lastX = (event.getX(first) + event.getX(second)) / 2f;
        lastY = (event.getY(first) + event.getY(second)) / 2f;
    }

    private void rotateAt(float delta, float focusX, float focusY) {
        if (!Float.isFinite(delta)) return;
        float currentHeading = cameraHeading();
        // The new heading is the current one minus the finger angle change, and the centre is
        // moved so the point under the finger midpoint stays put. Twisting therefore leaves
        // north-up mode; the change is not persisted.
        float rotatedHeading = (float) MapGestureGeometry.normalize(currentHeading - delta);
        double centreY = (getHeight() + 66d
                * getResources().getDisplayMetrics().density) / 2d;
        double[] adjusted = MapGestureGeometry.rotateCenter(worldX(longitude),
                worldY(latitude), focusX - getWidth() / 2d, focusY - centreY,
                currentHeading, rotatedHeading);
        northUp = false;
        manualRotation = true;
        manualHeading = rotatedHeading;
        worldCenter(adjusted[0], adjusted[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Returning true claims the whole gesture, and disallowing intercept stops a scrolling
        // parent from taking it midway.
        if (action == MotionEvent.ACTION_DOWN) {
            touchHeading = cameraHeading();
            touching = true;
            pinched = false;
            moved = false;
            lastSpan = 0;
            pairA = -1;
            pairB = -1;
            activePointer = event.getPointerId(0);
            downX = gestureStartX = event.getX();
            downY = gestureStartY = event.getY();
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // A second finger rules out a tap and cancels any pending double tap. If a pair is already
        // tracked, a third finger is ignored.
        if (action == MotionEvent.ACTION_POINTER_DOWN
                && event.getPointerCount() >= 2) {
            pinched = true;
            moved = true;
            lastTapAt = 0L;
            explore();
            if (pairA < 0 || pairB < 0)
                beginPinch(event, -1);
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            int released = event.getPointerId(event.getActionIndex());
            // The count still includes the lifting finger, so above 2 at least two remain; the
            // pair is rebuilt only if one of its members lifted.
            if (event.getPointerCount() > 2) {
                if (released == pairA || released == pairB)
                    beginPinch(event, event.getActionIndex());
            } else {
                // One finger remains. It becomes the pan pointer and the pan references jump to
                // it, so the next move does not pan by the distance between the fingers.
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                activePointer = event.getPointerId(remainingIndex);
                downX = gestureStartX = event.getX(remainingIndex);
                downY = gestureStartY = event.getY(remainingIndex);
                pairA = -1;
                pairB = -1;
                lastSpan = 0;
            }
            moved = true;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE
                && event.getPointerCount() >= 2) {
            // Indices are looked up by id on every event. If either id is gone, the pair is
            // rebuilt and this event only sets the references.
            int first = event.findPointerIndex(pairA);
            int second = event.findPointerIndex(pairB);
            if (first < 0 || second < 0) {
                beginPinch(event, -1);
                return true;
            }
            float midX = (event.getX(first) + event.getX(second)) / 2f;
            float midY = (event.getY(first) + event.getY(second)) / 2f;
            float span = (float) Math.hypot(
                    event.getX(second) - event.getX(first),
                    event.getY(second) - event.getY(first));
            float angle = (float) Math.toDegrees(Math.atan2(
                    event.getY(second) - event.getY(first),
                    event.getX(second) - event.getX(first)));
            // Geser, putar, dan cubit bekerja bersamaan. Peta mengikuti titik
            // tengah kedua jari, lalu zoom naik atau turun satu tingkat saat
            // rentang jari berubah lebih dari √2 kali.
            panPixels(midX - lastX, midY - lastY);
            // Below 16 dp the angle and the span ratio are too unstable, so neither rotation nor
            // zoom is applied.
            float minimumZoomSpan = 16f * getResources().getDisplayMetrics().density;
            if (lastSpan >= minimumZoomSpan && span >= minimumZoomSpan) {
                rotateAt((float) MapGestureGeometry.angleDelta(lastAngle, angle),
                        midX, midY);
                // Changing lastSpan by the same factor leaves a gap between the two thresholds.
                // Example: lastSpan 200, span 290 gives 1.45, so zoom +1 and lastSpan 400; moving
                // back to 290 gives 0.725, above 0.707, so no zoom out.
                double changed = span / lastSpan;
                if (changed >= Math.sqrt(2d)) {
                    zoomAt(zoom + 1, midX, midY);
                    lastSpan *= 2f;
                } else if (changed <= 1d / Math.sqrt(2d)) {
                    zoomAt(zoom - 1, midX, midY);
                    lastSpan /= 2f;
                }
            } else {
                // Rentang terlalu kecil: hanya dicatat sebagai acuan baru.
                lastSpan = span;
            }
            lastAngle = angle;
            lastX = midX;
            lastY = midY;
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int index = event.findPointerIndex(activePointer);
            if (index < 0) return true;
            float x = event.getX(index);
            float y = event.getY(index);
            // The slop is measured from where the gesture started. After that, each move pans by
            // the step since the previous position.
            if (!moved
                    && Math.hypot(x - gestureStartX, y - gestureStartY)
                    <= touchSlop)
                return true;
            moved = true;
            explore();
            panPixels(x - downX, y - downY);
            downX = x;
            downY = y;
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            lastSpan = 0;
            pairA = -1;
            pairB = -1;
            activePointer = -1;
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(false);
            // A tap is an UP with no slop-crossing move and no second finger.
            if (action == MotionEvent.ACTION_UP
                    && !moved && !pinched) {
                float compassDensity = getResources().getDisplayMetrics().density;
                float compassX = 27f * compassDensity;
                float compassY = getHeight() - 151f * compassDensity;
                if (!orderPresentation && Math.hypot(event.getX() - compassX,
                        event.getY() - compassY) < 22f * compassDensity) {
                    // The target is read before centerOnDriverClose, because that call clears
                    // northUp through centerOnDriver.
                    boolean targetNorthUp = !northUp;
                    centerOnDriverClose();
                    setNorthUp(targetNorthUp);
                } else {
                    long now = System.currentTimeMillis();
                    // A second tap within 320 ms zooms in at the tap point and clears lastTapAt,
                    // so a third tap starts a new pair.
                    if (now - lastTapAt < 320) {
                        explore();
                        zoomAt(zoom + 1, event.getX(), event.getY());
                        lastTapAt = 0;
                    } else
                        lastTapAt = now;
                }
            } else
                lastTapAt = 0L;
            // Click handling only follows a real tap, not the end of a pan or pinch.
            if (action == MotionEvent.ACTION_UP && !moved && !pinched)
                performClick();
            moved = false;
            pinched = false;
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private float spacing(MotionEvent event) {
        // Distance between pointer indices 0 and 1; it needs at least two pointers in the event.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && settings != null) syncDisplaySettings();
        // Layers count as visible only while the window is visible and the view is attached.
        if (mapLayers != null) {
            mapLayers.visible(visibility == VISIBLE && isAttachedToWindow());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        settings.registerOnSharedPreferenceChangeListener(displayListener);
        syncDisplaySettings();
        mapLayers.visible(getWindowVisibility() == VISIBLE);
        // Every attach clears the user camera and returns to following the driver, so a saved user
        // camera has to be restored after attaching.
        centerOnDriver();
        scheduleTheme();
        // Replaces the pool that the previous detach shut down.
        if (executor.isShutdown())
            executor = Executors.newFixedThreadPool(3);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        settings.unregisterOnSharedPreferenceChangeListener(displayListener);
        mapLayers.visible(false);
        removeCallbacks(retryTiles);
        retryAt = 0;
        // Generation baru membuat unduhan worker lama tidak dapat mengotori
        // antrean, penghitung gagal, atau cache memori sesudah View dibongkar.
        tileGeneration++;
        executor.shutdownNow();
        pending.clear();
        removeCallbacks(themeTick);
        super.onDetachedFromWindow();
    }
}
