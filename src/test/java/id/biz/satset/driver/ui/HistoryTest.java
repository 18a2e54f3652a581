/*
 * Robolectric tests for the Compose order history as an approved driver. Two orders are created
 * through the order stub and taken to completion and cancellation with repository commands. The
 * tests then check the service chips, the text search, the status filter dialog and opening an
 * order. Each list item is found by its description, "Detail order <id>, <Service>, <Status>". The
 * history entries are also kept in the driver_order_history_v1 prefs.
 */
package id.biz.satset.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import id.biz.satset.driver.Host;
import id.biz.satset.driver.OrderDetailActivity;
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
import org.robolectric.shadows.ShadowDialog;

/** Job 20: the order history with its chips, search, status filter and summary, opening an order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    private Application app;
    private String uid;

    @Before public void setUp() throws Exception { app = Host.setUp(); uid = Host.approvedDriver(app, "Perempuan"); }

    /** A customer's order offered to this driver, which the driver then takes through the given steps. */
    private String order(String service, String customer, String pickup, Action... steps) throws Exception {
        // Every order shares the same coordinates, destination, fare of 18000 and driver income of
        // 15000; only service, customer and pickup vary.
        String id = Host.stub("order", new JSONObject().put("offerTo", uid).put("service", service).put("customerName", customer)
                .put("pickupAddress", pickup).put("pickupLat", -6.59).put("pickupLng", 106.79).put("destinationAddress", "Stasiun Bogor")
                .put("destinationLat", -6.6).put("destinationLng", 106.8).put("fare", 18000).put("driverIncome", 15000).put("paymentMethod", "cash")).getString("orderId");
        // Steps run in order off the main thread, and the same reason text is passed with each
        // step.
        Host.off(() -> { for (Action step : steps) new DriverRepository(app).command(id, step, "Pelanggan membatalkan"); return null; });
        return id;
    }

    private static void choose(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every list item whose label matches, then idles 10 ms so the filter applies.
        for (int i = 0; i < list.getCount(); i++) if (label.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        Host.idle(10);
    }

    @Test public void historyFiltersAndOpensAnOrder() throws Exception {
        // ACCEPT, DEPART, COMPLETE leaves the ride "Selesai"; ACCEPT, CANCEL below leaves the food
        // order "Dibatalkan".
        String ride = order("ride", "Sari", "Kebun Raya", Action.ACCEPT, Action.DEPART, Action.COMPLETE);
        String food = order("food", "Joko", "Warung Bu Tini", Action.ACCEPT, Action.CANCEL);
        StoryboardAccountActivity history = Robolectric.buildActivity(ComposeOrderHistoryActivity.class).setup().get();
        Host.await("history", () -> Host.shows(history, "Detail order " + food + ", Food, Dibatalkan"));
        assertTrue(Host.shows(history, "Detail order " + ride + ", Ride, Selesai"));
        Host.screenshot(history.page, "history");
        // The Food chip hides the ride; "Layanan Semua" then restores both.
        Host.tap(history, "Layanan Food");
        assertFalse(Host.shows(history, "Detail order " + ride + ", Ride, Selesai"));
        Host.tap(history, "Layanan Semua");
        // "kebun" matches the ride's pickup "Kebun Raya", so the food order is hidden.
        Host.type(history, "Cari Order (ID, pelanggan, atau lokasi)", "kebun");
        assertFalse(Host.shows(history, "Detail order " + food + ", Food, Dibatalkan"));
        // "kebon" does not match "Kebun Raya", so the ride is hidden too.
        Host.type(history, "Cari Order (ID, pelanggan, atau lokasi)", "kebon");
        assertFalse(Host.shows(history, "Detail order " + ride + ", Ride, Selesai"));
        // Clearing the search before filtering leaves only the status filter in effect.
        Host.type(history, "Cari Order (ID, pelanggan, atau lokasi)", "");
        Host.tap(history, "Filter status order");
        choose("Dibatalkan");
        // Filtering on "Dibatalkan" hides the completed ride.
        assertFalse(Host.shows(history, "Detail order " + ride + ", Ride, Selesai"));
        Host.tap(history, "Detail order " + food + ", Food, Dibatalkan");
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(food, open.getStringExtra("orderId"));
        // The "stage" extra carries the status label shown in the list.
        assertEquals("Dibatalkan", open.getStringExtra("stage"));
        JSONArray entries = new JSONArray(DriverRuntime.get(app).prefs("driver_order_history_v1").getString("entries", "[]"));
        // Both orders, the completed one and the cancelled one, are stored in the local history.
        assertEquals(2, entries.length());
    }
}
