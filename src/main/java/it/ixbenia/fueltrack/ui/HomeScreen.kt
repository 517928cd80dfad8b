/*
 * Home keeps its data in remembered states, which two paths fill. reloadLocal copies the cached
 * today, history and station-index files plus the saved station and fuel; the Sincronizza button
 * hands the same states to syncAndRefresh. The update offer is not held in a state; it is
 * recomputed from the collected preferences. The history goes through buildChartModel, which calls
 * yAxisBounds for one shared scale, and HistoryChart draws the result. The fuel helpers
 * stationPrice, fuelLabel and fuelUnit are also used by the station list screen.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.emptyPreferences
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.data.FuelTodayPrice
import it.ixbenia.fueltrack.data.HistoryJson
import it.ixbenia.fueltrack.data.HistoryPoint
import it.ixbenia.fueltrack.data.PredictionBlock
import it.ixbenia.fueltrack.data.PredictionSource
import it.ixbenia.fueltrack.data.StationPrices
import it.ixbenia.fueltrack.data.StationRow
import it.ixbenia.fueltrack.data.TodayJson
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.update.appUpdateOfferFromPrefs
import it.ixbenia.fueltrack.util.isSafeHttpUrl
import it.ixbenia.fueltrack.util.openExternalUrl
import it.ixbenia.fueltrack.widget.WidgetRefresher
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The four fuels of the history chart, in legend order. */
internal val chartFuels = listOf(
    ChartFuelDef("benzina", "Benzina", Color(0xFF2563EB)),
    ChartFuelDef("gasolio", "Gasolio", Color(0xFF0F172A)),
    ChartFuelDef("gpl", "GPL", Color(0xFFF59E0B)),
    ChartFuelDef("metano", "Metano", Color(0xFF16A34A)),
)

/**
 * Home: sync button, today's national averages, the prediction with its sources, the history
 * chart, the favourite station and the update offer.
 */
@Composable
fun HomeScreen(
    baseUrl: String,
    onSettingsClick: () -> Unit,
    onSettingsMenuClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a sync runs; it disables the button and switches its text.
    val syncing = remember { mutableStateOf(false) }
    val lastError = remember { mutableStateOf<String?>(null) }
    val today = remember { mutableStateOf<TodayJson?>(null) }
    val history = remember { mutableStateOf<HistoryJson?>(null) }
    val indexDate = remember { mutableStateOf<String?>(null) }
    val stationId = remember { mutableStateOf<String?>(null) }
    // Shows benzina until reloadLocal has read the saved preference.
    val preferredFuel = remember { mutableStateOf("benzina") }
    val stationRow = remember { mutableStateOf<StationRow?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // Starts from empty preferences, so the first offer is computed as if nothing were stored,
    // then again on each DataStore emission.
    val prefs by context.fuelTrackDataStore.data.collectAsState(initial = emptyPreferences())
    // Keyed on prefs and baseUrl, so the offer is rebuilt only when the stored values or the
    // server change, not on every recomposition.
    val offer = remember(prefs, baseUrl) { appUpdateOfferFromPrefs(baseUrl, prefs) }

    // Keyed on baseUrl, so a new URL reloads the cache and rechecks the version. reloadLocal
    // launches on the remembered scope and returns at once, so the version check runs alongside it
    // and the reload is not cancelled with this effect.
    LaunchedEffect(baseUrl) {
        reloadLocal(context, baseUrl, scope, today, history, indexDate, stationId, preferredFuel, stationRow)
        // The offer is read from prefs; an unreachable server leaves it as it was.
        runCatching { refreshAndroidAppVersion(context, baseUrl) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("FuelTrack") },
                actions = {
                    IconButton(onClick = onSettingsClick) {
                        Icon(Icons.Default.Settings, contentDescription = "Impostazioni")
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("Impostazioni") },
                                onClick = {
                                    menuOpen = false
                                    onSettingsMenuClick()
                                },
                            )
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Setting syncing and clearing the old error before launching disables the button in
            // the same frame as the tap.
            Button(
                onClick = {
                    syncing.value = true
                    lastError.value = null
                    scope.launch {
                        // Receives the same state holders as reloadLocal, so synced data lands
                        // exactly where the cached data was shown.
                        syncAndRefresh(
                            context, baseUrl, syncing, lastError, scope, today, history,
                            indexDate, stationId, preferredFuel, stationRow,
                        )
                    }
                },
                enabled = !syncing.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (syncing.value) "Sincronizzazione…" else "Sincronizza") }
            lastError.value?.let { ErrorContent(it) }
            offer?.let { update ->
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7)),
                ) { UpdateOfferContent(update, context) }
            }
            // A null today means no cached file was read, which happens before the first sync.
            val t = today.value
            if (t == null) {
                Text("Nessun dato in cache: premi Sincronizza.", style = MaterialTheme.typography.bodyMedium)
            } else {
                HomeCard {
                    Text("Medie nazionali — ${t.date.orEmpty()}", fontWeight = FontWeight.Bold)
                    t.lastUpdate?.let { Text("Ultimo aggiornamento: $it", style = MaterialTheme.typography.bodySmall) }
                    FuelAverageRow("Benzina", t.prices?.benzina, "€/L")
                    FuelAverageRow("Gasolio", t.prices?.gasolio, "€/L")
                    FuelAverageRow("GPL", t.prices?.gpl, "€/L")
                    // Metano is the only average shown per kilogram, matching fuelUnit.
                    FuelAverageRow("Metano", t.prices?.metano, "€/kg")
                }
                t.prediction?.let { PredictionCard(it) }
                if (t.sources.isNotEmpty()) SourcesCard(t.sources, context)
            }
            // The chart card appears only when at least one day has a price; otherwise
            // buildChartModel returns null and nothing is drawn.
            history.value?.let { h -> buildChartModel(h.series)?.let { HomeCard { HistoryChart(it) } } }
            HomeCard {
                Text("Il tuo distributore", fontWeight = FontWeight.Bold)
                val id = stationId.value
                val row = stationRow.value
                val fuel = preferredFuel.value
                // Checked in order: a blank or missing id means no choice; an id with no row means
                // the station is absent from the cached index or no index is cached.
                when {
                    id.isNullOrBlank() -> Text("Scegli un distributore nelle Impostazioni.")
                    row == null -> Text("Impianto ID $id non trovato nell'indice.")
                    else -> {
                        Text(row.label ?: row.id, style = MaterialTheme.typography.titleSmall)
                        row.address?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Prices go through the widget's formatter, so Home and the station widget
                        // show the same figure for the same value.
                        Text(
                            "${fuelLabel(fuel)}: ${WidgetRefresher.formatPriceOnly(stationPrice(row.prices, fuel))} ${fuelUnit(fuel)}",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                indexDate.value?.let { Text("Indice impianti del $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Fills the states from the cached files and the settings, on [scope], so cached data shows
 * without a sync.
 */
internal fun reloadLocal(
    context: Context,
    baseUrl: String,
    scope: CoroutineScope,
    today: MutableState<TodayJson?>,
    history: MutableState<HistoryJson?>,
    indexDate: MutableState<String?>,
    stationId: MutableState<String?>,
    preferredFuel: MutableState<String>,
    stationRow: MutableState<StationRow?>,
) {
    // Reads preferences once with first instead of observing them, so later edits show only on the
    // next reload. Every file read runs on the IO dispatcher, and the states are assigned only
    // after all the reads finish.
    scope.launch {
        val repo = FuelRepository(context, baseUrl)
        val prefs = context.fuelTrackDataStore.data.first()
        // The trimmed id stays null when unset; a blank id stays blank, and Home's when treats it
        // as unset.
        val id = prefs[SettingsKeys.STATION_ID]?.trim()
        val t = withContext(Dispatchers.IO) { repo.readTodayFromCache() }
        val h = withContext(Dispatchers.IO) { repo.readHistoryFromCache() }
        val d = withContext(Dispatchers.IO) { repo.readStationIndexDate() }
        // The index is searched only when an id is stored; without one, row is null.
        val row = withContext(Dispatchers.IO) { id?.let { repo.findStation(it) } }
        today.value = t
        history.value = h
        indexDate.value = d
        stationId.value = id
        preferredFuel.value = prefs[SettingsKeys.PREFERRED_FUEL] ?: "benzina"
        stationRow.value = row
    }
}

/** The station's price of [fuel]; benzina for any other name, as in the station widget. */
internal fun stationPrice(prices: StationPrices?, fuel: String): Double? = when (fuel.lowercase()) {
    "gasolio" -> prices?.gasolio
    "gpl" -> prices?.gpl
    "metano" -> prices?.metano
    else -> prices?.benzina
}

/**
 * Only gpl becomes all capitals; any other name gets its first letter capitalised and keeps the
 * rest, so gasolio becomes Gasolio.
 */
internal fun fuelLabel(fuel: String): String = if (fuel.lowercase() == "gpl") "GPL" else fuel.replaceFirstChar { it.uppercase() }

/** Metano is priced per kilogram, every other fuel per litre. */
internal fun fuelUnit(fuel: String): String = if (fuel.lowercase() == "metano") "€/kg" else "€/L"

/**
 * Matching ignores case; null and any value other than up or down are shown as Stabile.
 */
internal fun predictionDirectionStyle(direction: String?): PredictionDirectionStyle = when (direction?.lowercase()) {
    "up" -> PredictionDirectionStyle("In aumento", "▲", Color(0xFFDC2626))
    "down" -> PredictionDirectionStyle("In calo", "▼", Color(0xFF16A34A))
    else -> PredictionDirectionStyle("Stabile", "=", Color(0xFF64748B))
}

/**
 * One series per fuel of [chartFuels], nulls kept where a day lacks a price, and one y range with
 * a step for all of them; null when no point has a price.
 */
internal fun buildChartModel(series: List<HistoryPoint>): ChartModel? {
    // Each fuel's values list has one entry per history point, nulls included, so index i always
    // matches labels[i] and the chart's x position.
    val fuels = chartFuels.map { def ->
        val values = series.map { p ->
            when (def.key) {
                "benzina" -> p.benzina
                "gasolio" -> p.gasolio
                "gpl" -> p.gpl
                else -> p.metano
            }
        }
        // The period min and max use only the non-null values; a fuel with no price at all gets
        // null for both.
        FuelSeries(def.key, def.label, def.color, values, values.filterNotNull().minOrNull(), values.filterNotNull().maxOrNull())
    }
    // The minimum and maximum are taken across all fuels, so one scale fits every line: benzina
    // 1.80–1.90 with gasolio 1.70–1.75 gives 1.70–1.90.
    val min = fuels.mapNotNull { it.periodMin }.minOrNull() ?: return null
    val max = fuels.mapNotNull { it.periodMax }.maxOrNull() ?: return null
    // "2026-05-18" is labelled "18/05".
    val labels = series.map { p -> p.date?.split("-")?.takeIf { it.size == 3 }?.let { "${it[2]}/${it[1]}" } ?: p.date.orEmpty() }
    return ChartModel(labels, fuels, yAxisBounds(min, max))
}

/** Bounds on whole steps around [min]..[max]; the step is the smallest in which max - min spans at most five. */
internal fun yAxisBounds(min: Double, max: Double): YAxisBounds {
    val span = max - min
    // The first step that divides the span into at most five parts wins. For min 1.712 and max
    // 1.893, the span is 0.181: 0.181/0.02 ≈ 9 is too many, while 0.181/0.05 ≈ 3.6 fits, so the
    // step is 0.05. Spans over 50 fall back to 10.
    val step = listOf(0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0).firstOrNull { span / it <= 5 } ?: 10.0
    // Rounding down and up to whole steps widens the example to 1.70 (floor of 34.24) through 1.90
    // (ceil of 37.86).
    val low = floor(min / step) * step
    val high = ceil(max / step) * step
    // When min equals max on a step boundary, floor and ceil meet, so one step is added to keep
    // the range from being zero.
    return YAxisBounds(low, if (high > low) high else low + step, step)
}

@Composable
private fun HomeCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // All Home cards share this padding and spacing.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun FuelAverageRow(label: String, price: FuelTodayPrice?, unit: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text("${WidgetRefresher.formatPriceOnly(price?.value)} $unit", fontWeight = FontWeight.Bold)
            Text(
                "giorno ${formatDelta(price?.deltaDay)} · settimana ${formatDelta(price?.deltaWeek)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The sign is always shown and the value uses three decimals with a dot in every locale: 0.0124
 * becomes +0.012 and -0.02 becomes -0.020; a missing delta becomes a dash.
 */
private fun formatDelta(d: Double?): String = d?.let { String.format(Locale.ROOT, "%+.3f", it) } ?: "—"

@Composable
private fun PredictionCard(prediction: PredictionBlock) {
    HomeCard {
        Text("Previsione", fontWeight = FontWeight.Bold)
        prediction.horizonDays?.let { Text("Orizzonte: $it giorni", style = MaterialTheme.typography.bodySmall) }
        prediction.summary?.let { Text(it) }
        // Rows follow the iteration order of byFuel, and its keys are shown through fuelLabel; a
        // null map shows no rows.
        prediction.byFuel.orEmpty().forEach { (fuel, p) ->
            val style = predictionDirectionStyle(p.direction)
            Row(Modifier.fillMaxWidth()) {
                Text(fuelLabel(fuel), Modifier.weight(1f))
                Text("${style.symbol} ${style.label}", color = style.color, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun SourcesCard(sources: List<PredictionSource>, context: Context) {
    HomeCard {
        Text("Fonti", fontWeight = FontWeight.Bold)
        for (source in sources) {
            // A source without a title is headed by its URL, or by nothing when that is null too.
            Text(source.title ?: source.url.orEmpty(), style = MaterialTheme.typography.titleSmall)
            // Publisher and date are joined only when present; the line is skipped when both are
            // null.
            val meta = listOfNotNull(source.publisher, source.publishedAt).joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.bodySmall)
            source.snippet?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            val url = source.url
            // The open button appears only for URLs that isSafeHttpUrl accepts, and the URL is
            // trimmed before it is opened.
            if (url != null && isSafeHttpUrl(url)) {
                TextButton(onClick = { context.openExternalUrl(url.trim()) }) { Text("Apri fonte") }
            }
        }
    }
}

@Composable
private fun HistoryChart(model: ChartModel) {
    Text("Storico prezzi medi", fontWeight = FontWeight.Bold)
    val y = model.y
    val gridColor = MaterialTheme.colorScheme.outline
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        // This guards against a zero range, even though yAxisBounds already widens a flat scale by
        // one step.
        val range = (y.max - y.min).takeIf { it > 0 } ?: 1.0
        // Maps a price to pixels: y.min lands on the bottom edge and y.max on the top. With a
        // scale of 1.70–1.90, 1.80 lands at half the height.
        fun yOf(v: Double) = size.height * (1 - ((v - y.min) / range)).toFloat()
        var g = y.min
        // The half-step allowance keeps the top grid line even when adding the step repeatedly
        // drifts just past y.max.
        while (g <= y.max + y.step / 2) {
            drawLine(gridColor, Offset(0f, yOf(g)), Offset(size.width, yOf(g)))
            g += y.step
        }
        val count = model.labels.size
        // With a single label, dx is zero; no segments are drawn because a single value has no
        // pairs.
        val dx = if (count > 1) size.width / (count - 1) else 0f
        for (fuel in model.fuels) {
            // A missing value breaks the line instead of joining across it.
            fuel.values.zipWithNext().forEachIndexed { i, (a, b) ->
                if (a != null && b != null) {
                    // Segment i joins day i to day i+1 at their shared x positions.
                    drawLine(fuel.color, Offset(i * dx, yOf(a)), Offset((i + 1) * dx, yOf(b)), strokeWidth = 4f)
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth()) {
        // Only the first and last dates are labelled, at the two ends of the chart.
        Text(model.labels.firstOrNull().orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(model.labels.lastOrNull().orEmpty(), style = MaterialTheme.typography.bodySmall)
    }
    Text(
        "Scala ${String.format(Locale.ROOT, "%.3f", y.min)} – ${String.format(Locale.ROOT, "%.3f", y.max)} €",
        style = MaterialTheme.typography.bodySmall,
    )
    // The legend follows chartFuels order, in the same colours as the lines.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        for (fuel in model.fuels) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(fuel.color))
                Text(" ${fuel.label}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
