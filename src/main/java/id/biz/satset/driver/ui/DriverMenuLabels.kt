/*
 * Keeps the driver menu's fixed labels as composable lambda values, which DriverMenu places in its
 * logout button and dialog confirm button.
 */
package id.biz.satset.driver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DriverMenuLabels {
    /**
     * Fills the width and centres the text, so the label spans the whole bordered button.
     */
    internal val logoutLabel: @Composable () -> Unit = {
        Text(
            text = "⏻   Keluar",
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            color = Color.Red,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Declared with a RowScope receiver to match the content slot of TextButton.
     */
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Mengerti")
    }
}
