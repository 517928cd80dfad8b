/*
 * Sets generated previews for both the summary and station widget receivers, in the home-screen
 * category only, and does nothing below API 35.
 */
package it.ixbenia.fueltrack.widget

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Build
import androidx.collection.intSetOf
import androidx.glance.appwidget.GlanceAppWidgetManager

/**
 * Registers generated preview layouts for widget pickers (SDK 35+).
 */
object WidgetPreviewPublisher {
    suspend fun publishIfSupported(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        val gm = GlanceAppWidgetManager(context)
        val categories = intSetOf(AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
        // Each receiver gets its own runCatching, so a failed call for the summary widget still
        // lets the station preview be set.
        runCatching { gm.setWidgetPreviews(SummaryWidgetReceiver::class, categories) }
        runCatching { gm.setWidgetPreviews(StationWidgetReceiver::class, categories) }
    }
}
