/*
 * Holds a reusable composable title that draws the fixed "Orderan Turbo" heading in white 17sp
 * text.
 */
package id.biz.satset.driver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object AutoBoostLabels {
    /**
     * Stored as a composable lambda value, so it can be passed to any composable slot or invoked
     * directly as title().
     */
    internal val title: @Composable () -> Unit = {
        Text(
            text = "Orderan Turbo",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 17.sp
        )
    }
}
