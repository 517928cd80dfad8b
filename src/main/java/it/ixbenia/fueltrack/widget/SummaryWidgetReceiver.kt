/*
 * Connects Android app widget update broadcasts to the summary Glance widget, which draws its
 * content.
 */
package it.ixbenia.fueltrack.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SummaryWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = FuelTrackGlanceWidgets.summary
}
