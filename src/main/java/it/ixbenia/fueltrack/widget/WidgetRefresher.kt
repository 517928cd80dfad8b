/*
 * Builds the text shown by the Glance home-screen widgets from the user's settings and the cached
 * daily data. refresh takes one snapshot of the settings, then runs the summary pass and then the
 * station pass. Each pass writes the same strings into the state of every instance of its widget
 * class and then asks that instance to redraw. The formatting helpers render prices with three
 * decimals, using "—" when a value is missing.
 */
package it.ixbenia.fueltrack.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.data.FuelTodayPrice
import it.ixbenia.fueltrack.data.TodayJson
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import java.util.Locale
import kotlinx.coroutines.flow.first

/** Riscrive lo stato Glance dalla cache e forza il redraw dei widget. */
object WidgetRefresher {

    suspend fun refresh(context: Context) {
        // first() reads a single snapshot of the settings instead of collecting the flow, so one
        // refresh works with the values stored at call time.
        val prefs = context.fuelTrackDataStore.data.first()
        // A missing or blank base URL falls back to the built-in default.
        val base = prefs[SettingsKeys.BASE_URL]?.takeIf { it.isNotBlank() }
            ?: "https://www.fuelprices.example/fueltrack/"
        // A missing ID becomes an empty string, which refreshStation shows as "not configured".
        val stationId = prefs[SettingsKeys.STATION_ID]?.trim().orEmpty()

        val repo = FuelRepository(context, base)
        val today = repo.readTodayFromCache()

        refreshSummary(context, today)
        // The data date is passed separately, so the station subtitle can still show it when the
        // station lookup fails.
        refreshStation(context, repo, stationId, today?.date, prefs[SettingsKeys.PREFERRED_FUEL] ?: "benzina")
    }

    private suspend fun refreshSummary(context: Context, today: TodayJson?) {
        val date = today?.date
        val title = if (date != null) "Medie nazionali — $date" else "FuelTrack"
        val p = today?.prices
        // A summary longer than 160 characters, for example 200, is cut to its first 160
        // characters with "…" appended.
        val pred = today?.prediction?.summary?.let { s ->
            val t = s.take(160)
            if (t.length < 160) t else "$t…"
        } ?: "Sincronizza per aggiornare i dati."
        val sub = today?.lastUpdate?.let { "Agg. $it" } ?: ""

        val manager = GlanceAppWidgetManager(context)
        // The state must be written before update(), because the redraw reads its values from that
        // state.
        for (id in manager.getGlanceIds(SummaryWidget::class.java)) {
            updateAppWidgetState(context, id) { prefs ->
                prefs.set(SummaryKeys.TITLE, title)
                prefs.set(SummaryKeys.BENZINA, formatPriceWithDelta(p?.benzina))
                prefs.set(SummaryKeys.GASOLIO, formatPriceWithDelta(p?.gasolio))
                prefs.set(SummaryKeys.GPL, formatPriceWithDelta(p?.gpl))
                prefs.set(SummaryKeys.METANO, formatPriceWithDelta(p?.metano))
                prefs.set(SummaryKeys.PREDICTION, pred)
                prefs.set(SummaryKeys.SUB, sub)
            }
            FuelTrackGlanceWidgets.summary.update(context, id)
        }
    }

    private suspend fun refreshStation(context: Context, repo: FuelRepository, stationId: String, dataDate: String?, fuel: String) {
        val station = repo.findStation(stationId)
        // A label is capped at 60 characters; without a station, the title shows the configured ID
        // or a generic name.
        val title = station?.label?.take(60)
            ?: if (stationId.isNotBlank()) "Impianto ID $stationId" else "Il tuo distributore"
        val p = station?.prices
        // With both parts present this gives "Dati <date> · ID <id>"; with neither, it gives the
        // configuration hint.
        val sub = listOfNotNull(dataDate?.let { "Dati $it" }, station?.let { "ID ${it.id}" })
            .joinToString(" · ")
            .ifBlank { "Configura ID nelle impostazioni." }

        val manager = GlanceAppWidgetManager(context)
        for (id in manager.getGlanceIds(StationWidget::class.java)) {
            updateAppWidgetState(context, id) { prefs ->
                prefs.set(StationKeys.TITLE, title)
                prefs.set(StationKeys.BENZINA, formatPriceOnly(p?.benzina))
                prefs.set(StationKeys.GASOLIO, formatPriceOnly(p?.gasolio))
                prefs.set(StationKeys.GPL, formatPriceOnly(p?.gpl))
                prefs.set(StationKeys.METANO, formatPriceOnly(p?.metano))
                prefs.set(StationKeys.SUB, sub)
                // The station body reads the preferred fuel from this widget state, not from the app settings.
                prefs.set(SettingsKeys.PREFERRED_FUEL, fuel)
            }
            FuelTrackGlanceWidgets.station.update(context, id)
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale. For example,
     * value 1.8 with deltaDay -0.0049 gives "1.800 ▼0.005", and a delta of 0.0 gives "1.800 —".
     */
    internal fun formatPriceWithDelta(p: FuelTodayPrice?): String {
        if (p == null) return "—"
        val value = p.value ?: return "—"
        val d = p.deltaDay
        val arrow = when {
            d == null -> ""
            d > 0 -> " ▲${String.format(Locale.ROOT, "%.3f", d)}"
            d < 0 -> " ▼${String.format(Locale.ROOT, "%.3f", kotlin.math.abs(d))}"
            else -> " —"
        }
        return "${String.format(Locale.ROOT, "%.3f", value)}$arrow"
    }

    /**
     * A null price gives "—", and 1.8 gives "1.800".
     */
    internal fun formatPriceOnly(v: Double?): String = v?.let { String.format(Locale.ROOT, "%.3f", it) } ?: "—"
}
