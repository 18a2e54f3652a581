package id.biz.satset.driver.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember

class ComposeDriverMenuActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Gravity.START pins the window to the leading edge, and the 0.42 dim darkens the screen
        // behind it.
        window.attributes = window.attributes.apply {
            gravity = Gravity.START
            dimAmount = 0.42f
        }
        // Touching the dimmed area outside the panel closes the menu.
        setFinishOnTouchOutside(true)
        setContent {
            SatSetDesign {
                val activity = this
                val context = activity
                DriverMenu(
                    context = context,
                    onDismiss = remember(activity) { { activity.finish() } },
                    onSelect = remember(activity) {
                        { destination: Class<*> ->
                            startActivity(Intent(this, destination))
                            // Finishing after the start takes the menu off the back stack, so Back
                            // skips it.
                            finish()
                        }
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume; a 1080 px wide screen gives 820 px (820.8 truncated).
        val width = (resources.displayMetrics.widthPixels * 0.76f).toInt()
        window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
