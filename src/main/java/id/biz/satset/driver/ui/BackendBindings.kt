/*
 * Turns writes to a named preferences file into Compose recomposition: a change listener bumps a
 * state counter, and composables that read it run again.
 */
package id.biz.satset.driver.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import id.biz.satset.driver.backend.DriverRuntime

// Revision counter that bumps whenever the named preferences file changes, so callers recompose.
@Composable
fun backendRevision(context: Context, name: String): Int {
    var revision by remember(name) { mutableIntStateOf(0) }
    DisposableEffect(context, name) {
        val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            revision += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Runs each time the effect starts, that is on first composition and whenever context or
        // name change.
        DriverRuntime.get(context).refresh()
        // The same listener instance captured here is unregistered, so leaving composition stops
        // the counter.
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    return revision
}
