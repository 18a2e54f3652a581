/*
 * Wraps content in a light Material 3 theme built from SatSetColor, with a blue primary, gold
 * secondary, Surface background, and navy text on white surfaces.
 */
package id.biz.satset.driver.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun SatSetDesign(content: @Composable () -> Unit) {
    val colors = lightColorScheme(
        primary = SatSetColor.Blue,
        secondary = SatSetColor.Gold,
        background = SatSetColor.Surface,
        surface = Color.White,
        onSurface = SatSetColor.Navy
    )
    MaterialTheme(colorScheme = colors, content = content)
}
