/*
 * Drives the order list screen under Robolectric. One test places a food order for an online
 * driver, waits for its row, taps it, and checks that the detail screen is started with that order
 * id and shows the accept button. The other opens the list with no driver signed in and expects
 * the load error and its sign-in hint.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 18: OrderActivity lists the driver's orders and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderListTest {
    private Application app;

    @Before public void setUp() throws Exception { app = Host.setUp(); }

    @Test public void listsTheOfferAndATapOpensIt() throws Exception {
        String id = FoodOrderTest.placeFood(FoodOrderTest.onlineDriver(app));
        Activity list = Robolectric.buildActivity(OrderActivity.class).setup().get();
        // The row's text joins the service label and order id with a bullet and ends in a chevron,
        // so the wait and the tap both need that exact string.
        Host.await("rows", () -> Host.shows(list, "SatSet Food • " + id + "    ›"));
        Host.screenshot(list.getWindow().getDecorView(), "order-list");
        Host.tap(list, "SatSet Food • " + id + "    ›");
        // The tap's started intent is captured here; its target class and orderId extra are
        // checked before a detail activity is built from it.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("orderId"));
        // Robolectric does not launch the started intent by itself, so the detail activity is
        // built from the captured intent by hand.
        Activity detail = Robolectric.buildActivity(OrderDetailActivity.class, opened).setup().get();
        Host.await("the offer", () -> Host.shows(detail, "Terima Pesanan"));
    }

    @Test public void signedOutListExplainsWhy() throws Exception {
        // Nothing signs a driver in for this test, so loading the list fails and the screen
        // explains why.
        Activity list = Robolectric.buildActivity(OrderActivity.class).setup().get();
        Host.await("error", () -> Host.shows(list, "Pesanan belum dapat dimuat"));
        assertTrue(Host.shows(list, "Masuk melalui APK Driver lama terlebih dahulu"));
    }
}
