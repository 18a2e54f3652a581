/*
 * One driver menu entry; target may be null and red defaults to false.
 */
package id.biz.satset.driver.ui

internal data class DriverMenuItem(
    val label: String,
    val icon: String,
    val target: Class<*>? = null,
    val red: Boolean = false
)
