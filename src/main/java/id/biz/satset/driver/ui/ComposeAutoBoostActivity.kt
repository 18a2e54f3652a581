package id.biz.satset.driver.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember

class ComposeAutoBoostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SatSetDesign {
                val activity = this
                val context = activity
                // Remembered per activity, so AutoBoostScreen gets the same onBack instance on
                // each recomposition.
                AutoBoostScreen(context = context, onBack = remember(activity) { { activity.finish() } })
            }
        }
    }
}
