/*
 * Opens the map settings panel through StoryboardPanels on the Activity behind the given context,
 * found by unwrapping ContextWrappers.
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class MapSettingsDialog {
    private final Context context;

    private final TileMapView map;

    public MapSettingsDialog(Context context, TileMapView map) {

    this.context = context;

    this.map = map;

    }

    public void show() {

    Context base = context;

    // Unwraps until an Activity is reached; the same-object check ends the loop if a wrapper
    // returns itself as its base.
    while (base instanceof ContextWrapper && !(base instanceof Activity)) {

    Context next = ((ContextWrapper) base).getBaseContext();

    if (next == base) break;

    base = next;

    }

    // Nothing is shown when no Activity is found, for example with an application context.
    if (base instanceof Activity) StoryboardPanels.show((Activity) base, map, 1);

    }

}
