/*
 * Shows the settings panel for a TileMapView in a dimmed, centred activity. open stores the map as
 * a weak reference in the companion and then starts the activity. onCreate reads the map back and
 * passes it to MapSettingsPanel inside SatSetDesign, and the panel's close action finishes the
 * activity.
 */
package id.biz.satset.driver.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.biz.satset.driver.TileMapView
import java.lang.ref.WeakReference

class ComposeMapSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dims whatever lies behind this window by 0.22 and centres the window on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = window.attributes.apply {
            dimAmount = 0.22f
            gravity = Gravity.CENTER
        }

        // The map is null if it was garbage collected or open was never called, and then there is
        // nothing to configure, so the activity closes at once.
        val view = activeMap?.get()
        if (view == null) {
            finish()
            return
        }

        setContent {
            SatSetDesign {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Transparent)
                        .padding(horizontal = 34.dp),
                    contentAlignment = Alignment.Center
                ) {
                    MapSettingsPanel(
                        map = view,
                        onClose = { finish() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 620.dp)
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when finishing, so a recreation after a configuration change still finds
        // the map in onCreate.
        if (isFinishing) activeMap = null
    }

    companion object {
        /**
         * Held weakly so this static field does not keep the map view, and its context, alive.
         */
        private var activeMap: WeakReference<TileMapView>? = null

        @JvmStatic
        fun open(activity: Activity, map: TileMapView) {
            activeMap = WeakReference(map)
            activity.startActivity(Intent(activity, ComposeMapSettingsActivity::class.java))
        }
    }
}
