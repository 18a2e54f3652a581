/*
 * Checks that map display settings reach the TileMapView through two screens: the panel opened on
 * MainActivity and ComposeMapSettingsActivity. The panel is driven through Host.tap. The Compose
 * screen is driven through this class's own tap, which looks for a clickable semantics node
 * showing the text and runs its click action. Zoom is read back from the number at the end of
 * locationSummary. Native graphics and a fixed 360x640dp xhdpi screen give both screenshots the
 * same size.
 */
package id.biz.satset.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import id.biz.satset.driver.ui.ComposeMapSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 27: the map panel (MapSettingsDialog over StoryboardPanels) and ComposeMapSettingsActivity change the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapSettingsTest {
    @Before public void setUp() throws Exception { Host.setUp(); }

    /**
     * The greedy ".*zoom " removes everything up to the last "zoom ", so "GPS tersimpan • akurasi
     * 8 m • zoom 18" becomes 18; a summary that doesn't end in a number throws
     * NumberFormatException.
     */
    private static int zoom(TileMapView map) { return Integer.parseInt(map.locationSummary().replaceAll(".*zoom ", "")); }

    /**
     * Depth-first search of the view tree that returns the first view, in child order, that is a
     * Compose root; it returns null when there is none.
     */
    private static RootForTest compose(View view) {
        if (view instanceof RootForTest) return (RootForTest) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RootForTest found = compose(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static SemanticsNode clickable(SemanticsNode node, String text) {
        SemanticsConfiguration config = node.getConfig();
        // A node matches only if it has both a click action and a text property, and one of its
        // text entries equals the text exactly; a parent is tested before its children.
        if (config.contains(SemanticsActions.INSTANCE.getOnClick()) && config.contains(SemanticsProperties.INSTANCE.getText()))
            for (AnnotatedString shown : config.get(SemanticsProperties.INSTANCE.getText()))
                if (shown.getText().equals(text)) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = clickable(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the Compose element showing the text, as a finger would. */
    private static void tap(Activity activity, String text) {
        // If the window has no Compose root, compose() returns null and this line throws
        // NullPointerException rather than the AssertionError below.
        SemanticsNode node = clickable(compose(activity.getWindow().getDecorView()).getSemanticsOwner().getRootSemanticsNode(), text);
        if (node == null) throw new AssertionError("nothing clickable shows \"" + text + "\"");
        // The click lambda runs directly on the test thread, with no touch event; Host.idle then
        // lets the resulting changes be processed before anything is asserted.
        node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        Host.idle(100);
    }

    @Test public void mapPanelChangesTheMap() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TileMapView map = MapTest.map(activity);
        // The zoom is read before any change, so that the "Perbesar peta" tap can be checked as
        // exactly one level more.
        int zoom = zoom(map);
        Host.tap(activity, "Pengaturan tampilan peta");
        Host.tap(activity, "Malam");
        // These labels name each switch's current state, so the taps turn north-up on and GPS
        // following off.
        Host.tap(activity, "Utara tetap di atas, nonaktif");
        Host.tap(activity, "Ikuti lokasi GPS, aktif");
        Host.tap(activity, "Perbesar peta");
        // "Malam" gives colour mode 2; "Setel ulang" brings it back to 0, and the Compose
        // "Kontras" choice gives 3.
        assertEquals(2, map.getColorMode());
        assertTrue(map.isNorthUp());
        assertFalse(map.isFollowing());
        assertEquals(zoom + 1, zoom(map));
        assertTrue(Host.shows(activity, "Malam, dipilih"));
        Host.screenshot(activity.getWindow().getDecorView(), "map-panel");
        // Layers that are part of the tiles are explained, not toggled.
        Host.tap(activity, "Detail bangunan, aktif");
        // Tapping a layer that is drawn into the tiles only shows this toast.
        assertEquals("Lapisan ini menyatu dengan tile peta dan belum dapat diubah terpisah.", ShadowToast.getTextOfLatestToast());
        Host.tap(activity, "Setel ulang");
        assertEquals(0, map.getColorMode());
        // Reset also restores heading-up and following, the opposite of the two switches tapped
        // above.
        assertTrue(!map.isNorthUp() && map.isFollowing());
        Host.tap(activity, "Tutup panel");
        assertFalse(Host.shows(activity, "Tampilan & Pengaturan Peta"));
    }

    @Test public void composeSettingsChangeTheMapAndCloseWithoutOne() throws Exception {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TileMapView map = MapTest.map(home);
        int zoom = zoom(map);
        // open() hands the map to the settings screen and starts it; the started intent is taken
        // and kept so it can be reused for the second launch.
        ComposeMapSettingsActivity.open(home, map);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<ComposeMapSettingsActivity> controller = Robolectric.buildActivity(ComposeMapSettingsActivity.class, intent).setup();
        Activity settings = controller.get();
        tap(settings, "Kontras");
        tap(settings, "Utara tetap di atas");
        tap(settings, "Ikuti lokasi GPS");
        // "+" zooms in one level, checked against the zoom read before the screen opened.
        tap(settings, "+");
        assertEquals(3, map.getColorMode());
        assertTrue(map.isNorthUp());
        assertFalse(map.isFollowing());
        assertEquals(zoom + 1, zoom(map));
        Host.screenshot(settings.getWindow().getDecorView(), "map-settings-compose");
        // The "×" button finishes the settings activity.
        tap(settings, "×");
        assertTrue(settings.isFinishing());
        // The first settings activity is fully torn down before the same intent is launched again
        // without a map.
        controller.pause().stop().destroy();
        // Started again without a map (the process came back without open()), it closes at once.
        assertTrue(Robolectric.buildActivity(ComposeMapSettingsActivity.class, intent).setup().get().isFinishing());
    }
}
