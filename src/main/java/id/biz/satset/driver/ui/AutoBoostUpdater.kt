package id.biz.satset.driver.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// Forwards the switch state to the auto boost update routine.
internal class AutoBoostUpdater(
    private val confirmed: Boolean,
    private val locked: Boolean,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Only the switch value varies; the other four arguments are fixed when this object is built.
     */
    override fun invoke(enabled: Boolean) {
        updateAutoBoost(confirmed, locked, context, busyState.value, { busyState.value = it }, enabled)
    }
}
