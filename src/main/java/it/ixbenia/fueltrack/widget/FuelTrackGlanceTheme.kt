/*
 * Wraps every FuelTrack widget's content in one Glance theme built from the default Material 3
 * light and dark color schemes. It also provides a helper that logs failures from provideGlance
 * under a shared tag.
 */
package it.ixbenia.fueltrack.widget

import android.util.Log
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.material3.ColorProviders

const val WIDGET_LOG_TAG = "FuelTrackWidget"

/**
 * Schemi colore Material 3 predefiniti (chiaro e scuro) per i widget.
 */
private val widgetColorProviders =
    ColorProviders(
        light = lightColorScheme(),
        dark = darkColorScheme(),
    )

/**
 * Tema Glance condiviso dai widget FuelTrack.
 */
@Composable
fun FuelTrackGlanceTheme(content: @Composable () -> Unit) {
    GlanceTheme(
        colors = widgetColorProviders,
    ) {
        content()
    }
}

fun logWidgetGlanceFailure(name: String, id: GlanceId?, t: Throwable) {
    // A null id is logged as "n/a". The throwable is passed as the last argument, so Log.e also
    // prints its stack trace.
    Log.e(WIDGET_LOG_TAG, "provideGlance fallito: $name id=${id ?: "n/a"}", t)
}
