/*
 * Robolectric tests for the Compose Auto Boost screen, each run as an approved driver. The card
 * and the switch set the acceptance mode, and the tests check both the server node
 * driverAcceptanceMode/<uid>/mode and the local driver_auto_boost_v1 prefs. open waits until the
 * initial mode label shows. flip finds the screen's toggleable semantics node and invokes its
 * click action directly. A second test locks the mode through the database first and expects a
 * toast, with the mode left unchanged.
 */
package id.biz.satset.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import id.biz.satset.driver.Host;
import id.biz.satset.driver.backend.DriverRuntime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 24: Auto Boost's switch and mode cards send the acceptance mode; the screen shows the mode that comes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoBoostTest {
    private Application app;
    private String uid;
    /**
     * Local prefs in which the screen keeps the mode and the enabled flag.
     */
    private SharedPreferences boost;

    @Before public void setUp() throws Exception {
        app = Host.setUp();
        uid = Host.approvedDriver(app, "Perempuan");
        boost = DriverRuntime.get(app).prefs("driver_auto_boost_v1");
    }

    private Activity open() {
        Activity screen = Robolectric.buildActivity(ComposeAutoBoostActivity.class).setup().get();
        // "Per Layanan" is the mode shown before any change, so the screen has loaded once it
        // appears.
        Host.await("mode", () -> Host.semantics(screen, "Per Layanan") != null);
        return screen;
    }

    private Object serverMode() throws Exception {
        // opt returns JSON null while the node is unset, which the locked-mode test relies on.
        return Host.stub("data", new JSONObject().put("path", "driverAcceptanceMode/" + uid + "/mode")).opt("value");
    }

    /** Flips the status card's Switch, the screen's one toggleable node. */
    private static void flip(Activity screen) {
        // The status card's node is used only to reach the semantics root.
        RootForTest root = Host.semantics(screen, "Status Auto Boost").getRoot();
        SemanticsNode node = toggleable(root.getSemanticsOwner().getRootSemanticsNode());
        // Invokes the node's onClick action directly; the 10 ms idle lets the screen recompose.
        node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        Host.idle(10);
    }

    private static SemanticsNode toggleable(SemanticsNode node) {
        // Depth-first search that returns the first node with a toggleable state, or null when
        // there is none.
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())) return node;
        for (SemanticsNode child : node.getChildren()) { SemanticsNode found = toggleable(child); if (found != null) return found; }
        return null;
    }

    @Test public void cardAndSwitchSetTheAcceptanceMode() throws Exception {
        Activity screen = open();
        Host.press(screen, "Otomatis");
        Host.await("automatic", () -> Host.semantics(screen, "ON (Aktif)") != null);
        // Both the server node and the local prefs must hold "automatic".
        assertEquals("automatic", serverMode());
        assertEquals("automatic", boost.getString("mode", ""));
        Host.screenshot(screen.getWindow().getDecorView(), "auto-boost");
        flip(screen);
        Host.await("manual", () -> Host.semantics(screen, "OFF (Nonaktif)") != null);
        assertEquals("manual", serverMode());
        // The default of true means a missing "enabled" key would fail here, so the key must be
        // written as false.
        assertEquals(false, boost.getBoolean("enabled", true));
    }

    @Test public void modeLockedByTheAdminIsRefused() throws Exception {
        Activity screen = open();
        // Sets locked on the driver's acceptance-mode node, as an admin would.
        Host.stub("data", new JSONObject().put("path", "driverAcceptanceMode/" + uid).put("method", "PATCH").put("body", new JSONObject().put("locked", true)));
        Host.press(screen, "Otomatis");
        Host.await("refusal", () -> "Mode penerimaan sedang dikunci admin.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused change leaves the server mode unset.
        assertEquals(JSONObject.NULL, serverMode());
        // The screen still shows the original mode.
        assertNotNull(Host.semantics(screen, "Per Layanan"));
    }
}
