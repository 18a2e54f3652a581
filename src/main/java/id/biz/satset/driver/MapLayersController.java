/*
 * Keeps the heatmap and nearby-driver overlay toggles, persists them in the given preferences, and
 * loads layer data from MapLayerClient around the last cached GPS fix. All fields are read and
 * written on the main thread. The single-thread executor only runs the load, and its result is
 * posted back through the main Handler. A generation counter is bumped on every toggle or
 * visibility change, so a load that finishes afterwards is dropped. Loads wait for a fix no older
 * than 45 s, are spaced at least 15 s apart and repeat every 30 s, and snapshot() hands out the
 * payload only while it is current and under 120 s old.
 */
package id.biz.satset.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import id.biz.satset.driver.backend.MapLayerClient;
import id.biz.satset.driver.backend.MapLayerPayload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MapLayersController {
    private final TileMapView map;

    private final Context context;

    private final SharedPreferences prefs;

    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean heat;

    private boolean drivers;

    private boolean visible;

    /**
     * True from the moment a load is submitted until its result is posted back or a generation
     * bump clears it; while true, refresh starts no second load.
     */
    private boolean busy;

    /**
     * Each load captures this value as its ticket, and a posted result whose ticket no longer
     * matches is ignored.
     */
    private int generation;

    private long lastFix;

    /**
     * elapsedRealtime of the last submitted load; 0 means none yet, which lets the first valid fix
     * start a load at once.
     */
    private long lastRequest;

    /**
     * NaN until the first valid fix; refresh treats a non-finite latitude as having no GPS.
     */
    private double lat = Double.NaN;

    private double lon = Double.NaN;

    private ExecutorService io;

    private MapLayerClient.Result result;

    private String status = "";

    private String lastError = "";

    private final Runnable tick = new Runnable() {
        // Scheduled refresh, posted on the main thread.
        public void run() {

        refresh(false);

        }

       };

    MapLayersController(TileMapView map, SharedPreferences prefs) {
        // Restores the persisted layer toggles.
        this.map = map;
        context = map.getContext().getApplicationContext();
        this.prefs = prefs;
        heat = prefs.getBoolean("heatmap_enabled_v1", false);
        drivers = prefs.getBoolean("nearby_drivers_enabled_v1", false);

    }

    boolean drivers() {

    return drivers;

    }

    boolean heat() {

    return heat;

    }

    void enable(boolean heatLayer, boolean enabled) {
        // heatLayer=true toggles heatmap; false toggles driver-dot layer.

        if (heatLayer) heat = enabled;

        else drivers = enabled;

        prefs.edit().putBoolean(heatLayer ? "heatmap_enabled_v1" : "nearby_drivers_enabled_v1", enabled).apply();

        // Bumping the generation and clearing busy means a load still running for the old toggle
        // set is ignored when it returns, and a new load may start straight away.
        generation++;

        busy = false;

        result = null;

        status = "";

        main.removeCallbacks(tick);

        // With both layers off there is nothing to load; result is already null, so the redraw
        // shows no overlay.
        if (!heat && !drivers) map.invalidate();

        else refresh(true);

    }

    void location(double nextLat, double nextLon) {
        // Caches a valid GPS fix and refreshes when the last request
        // is at least 30 s old.
        if (!MapLayerPayload.valid(nextLat, nextLon)) return;

        lat = nextLat;

        lon = nextLon;

        lastFix = SystemClock.elapsedRealtime();

        // Only a 30 s gap triggers a load from a fix; refresh still applies its own checks.
        // Example: last request at 10 000 ms and a fix at 35 000 ms gives 25 000 ms, so no load
        // here and the pending tick covers it.
        if (visible && (heat || drivers) && !busy && (lastRequest == 0 || SystemClock.elapsedRealtime() - lastRequest >= 30000)) refresh(false);

    }

    void visible(boolean next) {
        // Call when the map tab is shown or hidden.

        if (visible == next) return;

        visible = next;

        generation++;

        busy = false;

        main.removeCallbacks(tick);

        // When hidden, the cached result is dropped and the executor is shut down with an
        // interrupt; any result it still posts fails the generation check.
        if (!next) {

        result = null;

        status = "";

        if (io != null) {

        io.shutdownNow();

        io = null;

        }

        return;

        }

        refresh(false);

    }

    private void later(long delay) {
        // Posts the next refresh tick after [delay] ms.
        main.removeCallbacks(tick);

        if (visible && (heat || drivers)) main.postDelayed(tick, delay);

    }

    private void refresh(boolean now) {
        // Checks all preconditions (visible, layer enabled, no in-flight
        // request, GPS fresh) then loads the layers on the IO thread.
        // Result is marshalled back to main thread for the 30 s idle timer.
        if (!visible || (!heat && !drivers)) return;

        if (busy) return;

        long nowMs = SystemClock.elapsedRealtime();

        // A fix older than 45 s counts as missing: lastFix 100 000 ms and now 150 000 ms gives 50
        // 000 ms, so the layer is cleared and the check repeats in 5 s.
        if (!Double.isFinite(lat) || lastFix == 0 || nowMs - lastFix > 45000) {

        result = null;

        status = "Lapisan peta: menunggu GPS terbaru";

        map.invalidate();

        later(5000);

        return;

        }

        // Throttles loads to one per 15 s. Example: last request at 20 000 ms, now 26 000 ms, so
        // the next tick is set 9 000 ms out. An existing summary is kept as the status.
        if (lastRequest > 0 && nowMs - lastRequest < 15000) {

        status = result == null ? "Menyiapkan lapisan peta…" : status;

        map.invalidate();

        later(15000 - (nowMs - lastRequest));

        return;

        }

        if (io == null || io.isShutdown()) io = Executors.newSingleThreadExecutor();

        // The generation, toggles and position are copied before going off-thread, so the load
        // uses one consistent set even if the fields change meanwhile.
        int ticket = generation;

        boolean heatEnabled = heat;

        boolean driverEnabled = drivers;

        double requestLat = lat;

        double requestLon = lon;

        busy = true;

        lastRequest = nowMs;

        status = "Memuat lapisan peta…";

        map.invalidate();

        io.execute(() -> {

        MapLayerClient.Result loaded = null;

        String hint = null;

        try {

        loaded = MapLayerClient.load(context, requestLat, requestLon, heatEnabled, driverEnabled);

        } catch (Exception error) {

        hint = error.getMessage();

        // A missing message, or one longer than 300 characters, is replaced by a short generic
        // hint so the status and toast stay readable.
        if (hint == null || hint.length() > 300) hint = "Periksa koneksi dan sesi Driver.";

        }

        MapLayerClient.Result done = loaded;

        String message = hint;

        main.post(() -> {

        // A stale ticket or a hidden map drops the result; busy was already reset by whatever
        // bumped the generation.
        if (ticket != generation || !visible) return;

        busy = false;

        // A load that threw, or whose result MapLayerClient.current rejects, counts as not synced;
        // a null message here means the load did not throw.
        if (done == null || !MapLayerClient.current(context, done)) {

        result = null;

        status = "Lapisan belum tersinkron\n" + (message == null ? "Sesi berubah" : message);

        // A toast appears on a user-triggered refresh, or when the error text differs from the
        // previous one, so repeated identical failures from the timer do not toast again.
        if (now || (message != null && !message.equals(lastError))) Toast.makeText(map.getContext(), message == null ? "Sesi berubah. Muat ulang lapisan peta." : message, Toast.LENGTH_LONG).show();

        lastError = message == null ? "" : message;

        }

        else {

        result = done;

        lastError = "";

        status = summary(done.payload);

        }

        map.invalidate();

        // The next load is scheduled 30 s after every completed load, whether it succeeded or
        // failed.
        later(30000);

        });

        });

    }

    /**
     * Builds one line per enabled layer and joins them with a newline only when both are present.
     * The driver total sums the counts of all cells. A "gps" driver state wins over the total.
     */
    private String summary(MapLayerPayload payload) {

        String heatLine = "";
        if (heat) {
            if (payload.heat.isEmpty()) {
                heatLine = "Heatmap: belum ada area ramai";
            } else {
                heatLine = "Heatmap: " + payload.heat.size() + " area · 30 menit";
            }
        }

        String driverLine = "";
        if (drivers) {
            int driverCount = 0;
            for (MapLayerPayload.Cell cell : payload.drivers) {
                driverCount = driverCount + cell.count;
            }

            if (payload.driverState.equals("gps")) {
                driverLine = "Driver sekitar: GPS server belum siap";
            } else if (driverCount == 0) {
                driverLine = "Driver sekitar: belum ada";
            } else {
                driverLine = "Driver sekitar: " + driverCount + " · perkiraan";
            }

        }

        return heatLine + (heatLine.isEmpty() || driverLine.isEmpty() ? "" : "\n")

        + driverLine;

    }

    MapLayerPayload snapshot() {
        // Returns the current payload only if it is still current for the
        // session and at most 120 s old. Stale data is evicted on access.

        if (result == null) return null;

        if (!MapLayerClient.current(context, result)) {

        result = null;

        status = "Lapisan perlu diperbarui";

        return null;

        }

        // Age is measured against wall-clock time, unlike the elapsedRealtime timers above; a
        // payload stamped 121 s ago is evicted.
        if (System.currentTimeMillis() - result.payload.asOf > 120000) {

        result = null;

        status = "Lapisan perlu diperbarui";

        return null;

        }

        return result.payload;

    }

    String status() {

    return status;

    }

}
