package it.ixbenia.fueltrack.widget

import androidx.glance.appwidget.GlanceAppWidget

/**
 * Istanze condivise dei due widget.
 */
object FuelTrackGlanceWidgets {
    /**
     * Created once, on first access of the object, and reused by every caller.
     */
    val summary: GlanceAppWidget = SummaryWidget()
    val station: GlanceAppWidget = StationWidget()
}
