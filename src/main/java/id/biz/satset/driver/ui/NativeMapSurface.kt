/*
 * Embeds a TileMapView in Compose so it fills the given space, and lets the caller set up the view
 * when it is created.
 */
package id.biz.satset.driver.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import id.biz.satset.driver.TileMapView

@Composable
fun NativeMapSurface(
    modifier: Modifier = Modifier,
    configure: (TileMapView) -> Unit = {}
) {
    // configure runs only inside this factory, when AndroidView first creates the view, and not on
    // each recomposition.
    val factory = remember(configure) {
        { context: Context ->
            TileMapView(context).also(configure)
        }
    }
    AndroidView(
        factory = factory,
        modifier = modifier.fillMaxSize()
    )
}
