/*
 * Lets Android deliver app widget broadcasts to the station Glance widget, which renders the
 * content.
 */
package it.ixbenia.fueltrack.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class StationWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = FuelTrackGlanceWidgets.station
}
