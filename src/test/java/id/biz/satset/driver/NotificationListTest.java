/*
 * Tests NotificationActivity and NotificationDetailActivity against the state they keep in the
 * "driver_notifications_v1" preferences: the entries JSON array, the selected tab, read_all_at and
 * one read_ flag per entry id. Setup creates an approved driver, stubs one notification for that
 * driver and refreshes DriverRuntime. It then waits until the stored entries contain that
 * notification, so both tests start with it in place.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.ui.ComposeNotificationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the older notification list, its tabs, mark read, the combined centre and the detail. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    private Application app;
    /**
     * Read directly so the tests can check what the screens stored, not only what they show.
     */
    private SharedPreferences notices;

    @Before public void setUp() throws Exception {
        app = Host.setUp();
        String uid = Host.approvedDriver(app, "Perempuan");
        Host.stub("notification", new JSONObject().put("uid", uid).put("title", "Bonus harian").put("body", "Selesaikan 5 order hari ini."));
        notices = app.getSharedPreferences("driver_notifications_v1", Application.MODE_PRIVATE);
        DriverRuntime.get(app).refresh();
        // The refresh completes asynchronously, so the test polls the stored entries until the
        // stubbed title is there.
        Host.await("notifications", () -> notices.getString("entries", "[]").contains("Bonus harian"));
    }

    @Test public void listFiltersMarksReadAndOpensDetail() throws Exception {
        Activity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The list counts two entries in "Semua", one of them under "Lainnya".
        assertTrue(Host.shows(list, "Semua (2)"));
        Host.tap(list, "Lainnya (1)");
        // The chosen tab is kept in selected_tab; after choosing "Lainnya" the driver-approval
        // notice is no longer shown.
        assertEquals("Lainnya", notices.getString("selected_tab", ""));
        assertFalse(Host.shows(list, "Pendaftaran Driver disetujui"));
        Host.tap(list, "✓  Tandai semua dibaca");
        // Marking all as read stores a positive read_all_at time, kept as a string.
        assertTrue(Long.parseLong(notices.getString("read_all_at", "0")) > 0);
        Host.tap(list, "Notifikasi Gabungan & Pengumuman");
        assertEquals(ComposeNotificationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Tapping an entry starts the detail activity, and its intent is passed to the detail
        // activity built below.
        Host.tap(list, "Bonus harian");
        Intent open = shadowOf(list).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(NotificationDetailActivity.class, open).setup().get();
        assertTrue(Host.shows(detail, "Selesaikan 5 order hari ini."));
        // The intent's "index" extra is the entry's position in the stored array; the id found
        // there names the read_ flag that opening the detail must set.
        String id = new JSONArray(notices.getString("entries", "[]")).getJSONObject(open.getIntExtra("index", -1)).getString("id");
        assertTrue(notices.getBoolean("read_" + id, false));
    }

    @Test public void detailOfAMissingEntryCloses() {
        // Index 7 points past the stored entries, so the detail has nothing to show and must
        // finish straight away.
        Activity detail = Robolectric.buildActivity(NotificationDetailActivity.class,
                new Intent(app, NotificationDetailActivity.class).putExtra("index", 7)).setup().get();
        assertTrue(detail.isFinishing());
    }
}
