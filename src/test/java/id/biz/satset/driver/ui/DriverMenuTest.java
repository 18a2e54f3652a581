/*
 * Robolectric tests for the Compose driver menu as an approved driver. The three navigation items
 * must each start their screen and finish the menu. Profil Driver and Versi Aplikasi each open an
 * explaining dialog, and Keluar signs out. Keluar is refused while the driver holds an accepted
 * order, shown as a dialog with the session left in place. menu() builds the activity and waits
 * until the driver's profile name is shown.
 */
package id.biz.satset.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import id.biz.satset.driver.BuildConfig;
import id.biz.satset.driver.Host;
import id.biz.satset.driver.backend.DriverRepository;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.OrderCommands.Action;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 25: the driver menu's items, dialogs, version and logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverMenuTest {
    private Application app;
    private String uid;

    @Before public void setUp() throws Exception { app = Host.setUp(); uid = Host.approvedDriver(app, "Perempuan"); }

    private static Activity menu() {
        Activity menu = Robolectric.buildActivity(ComposeDriverMenuActivity.class).setup().get();
        // The profile name appears once the driver profile has loaded, so presses after this reach
        // a filled-in menu.
        Host.await("profile", () -> Host.semantics(menu, "Sari Wulandari") != null);
        return menu;
    }

    @Test public void itemsOpenScreensOrExplainAndLogoutSignsOut() throws Exception {
        // Pairs of item label and the activity class that item must start.
        String[][] items = {{"Riwayat Order", ComposeOrderHistoryActivity.class.getName()}, {"Dompet SatSet", ComposeWalletActivity.class.getName()},
                {"Auto Boost", ComposeAutoBoostActivity.class.getName()}};
        for (String[] item : items) {
            // Each item needs a fresh menu, because pressing an item finishes the menu.
            Activity menu = menu();
            Host.press(menu, item[0]);
            assertEquals(item[1], shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
        Activity menu = menu();
        Host.screenshot(menu.getWindow().getDecorView(), "driver-menu");
        Host.press(menu, "Profil Driver");
        // Profil Driver only explains itself; "Mengerti" dismisses the dialog before the next
        // press.
        assertNotNull(Host.semantics(menu, "Profil Driver belum dipindahkan ke tampilan baru."));
        Host.press(menu, "Mengerti");
        Host.press(menu, "Versi Aplikasi");
        // The version text comes from BuildConfig.VERSION_NAME, so it follows the build.
        assertNotNull(Host.semantics(menu, "SatSet Driver versi " + BuildConfig.VERSION_NAME));
        Host.press(menu, "Mengerti");
        Host.press(menu, "Keluar");
        Host.await("signed out", menu::isFinishing);
        // After logout the session's uid is the empty string.
        assertEquals("", Host.off(() -> DriverSession.get(app).uid()));
    }

    @Test public void logoutWaitsForTheActiveOrder() throws Exception {
        // An order offered to this driver, which is accepted below so that it counts as active.
        String order = Host.stub("order", new JSONObject().put("offerTo", uid).put("service", "ride").put("customerName", "Sari")
                .put("pickupAddress", "Kebun Raya").put("pickupLat", -6.59).put("pickupLng", 106.79).put("destinationAddress", "Stasiun Bogor")
                .put("destinationLat", -6.6).put("destinationLng", 106.8).put("fare", 18000).put("paymentMethod", "cash")).getString("orderId");
        // Accepted with a null reason, off the main thread.
        Host.off(() -> new DriverRepository(app).command(order, Action.ACCEPT, null));
        Activity menu = menu();
        Host.press(menu, "Keluar");
        Host.await("refusal", () -> Host.semantics(menu, "Selesaikan pesanan aktif sebelum keluar.") != null);
        // The menu stays open and the session keeps the same uid.
        assertFalse(menu.isFinishing());
        assertEquals(uid, Host.off(() -> DriverSession.get(app).uid()));
    }
}
