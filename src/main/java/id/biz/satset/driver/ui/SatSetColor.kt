/*
 * Brand colour constants that SatSetDesign feeds into the theme.
 */
package id.biz.satset.driver.ui

import androidx.compose.ui.graphics.Color

object SatSetColor {
    val Navy = Color(0xFF142B49)
    val Blue = Color(0xFF0056BE)
    val Gold = Color(0xFFD6A84B)
    val Surface = Color(0xFFF7F9FC)
}
