/*
 * Lists the cached stations with the preferred fuel's price. On entry, the screen asks for coarse
 * location if it is not yet granted. The answer updates granted, which reruns the loading step, so
 * a grant re-sorts the list by distance. stationsByDistance attaches distances from the newest
 * last known location and sorts by them. While loading, only the title shows; an empty index shows
 * the message to sync first.
 */
package it.ixbenia.fueltrack.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.data.StationRow
import it.ixbenia.fueltrack.settings.DEFAULT_BASE_URL
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.widget.WidgetRefresher
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** "Distributori": every station of the cached index, nearest first when the location is known. */
@Composable
fun StationsListScreen() {
    val context = LocalContext.current
    // Checked once when first composed; after that, only the launcher's callback changes it.
    var granted by remember { mutableStateOf(hasLocationPermission(context)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) {
        // Asked only when permission is missing at entry; a refusal leaves the list in index
        // order, with no distances.
        if (!granted) permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    // Follows the stored preference, so a fuel chosen in Settings updates the prices shown here.
    val fuel by remember {
        context.fuelTrackDataStore.data.map { it[SettingsKeys.PREFERRED_FUEL] ?: "benzina" }
    }.collectAsState(initial = "benzina")
    // Keyed on granted, so granting permission reloads the list with a location; null means still
    // loading.
    val stations by produceState<List<StationWithDistance>?>(null, granted) {
        value = withContext(Dispatchers.IO) {
            // Only the cache is read here, so the URL given to the repository does not matter.
            stationsByDistance(FuelRepository(context, DEFAULT_BASE_URL).getAllStations(), lastKnownLocation(context))
        }
    }

    Column(Modifier.padding(16.dp)) {
        Text("Distributori", style = MaterialTheme.typography.titleLarge)
        // While loading, only the heading shows.
        val list = stations ?: return@Column
        if (list.isEmpty()) {
            Text("Indice impianti assente: sincronizza prima dalla Home.")
            return@Column
        }
        LazyColumn {
            items(list, key = { it.station.id }) { item ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(item.station.label ?: item.station.id, style = MaterialTheme.typography.titleSmall)
                    item.station.address?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text(
                        "${fuelLabel(fuel)}: ${WidgetRefresher.formatPriceOnly(stationPrice(item.station.prices, fuel))} ${fuelUnit(fuel)}",
                        fontWeight = FontWeight.Bold,
                    )
                    // One decimal in every locale: 2540 m shows as 2.5 km.
                    item.distance?.let { Text(String.format(Locale.ROOT, "%.1f km", it)) }
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * Each station with its distance in km from [here]; null without a location or coordinates.
 * Nearest first, stations without a distance last.
 */
internal fun stationsByDistance(stations: List<StationRow>, here: Location?): List<StationWithDistance> =
    stations.map { s ->
        val distance = if (here != null && s.lat != null && s.lon != null) {
            // distanceBetween writes the distance in metres into the first slot of the array;
            // dividing by 1000 gives kilometres.
            val out = FloatArray(1)
            Location.distanceBetween(here.latitude, here.longitude, s.lat, s.lon, out)
            out[0] / 1000.0
        } else {
            null
        }
        StationWithDistance(s, distance)
    }.sortedWith(compareBy(nullsLast()) { it.distance })

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** The newest last known location of the enabled providers; null without the permission. */
private fun lastKnownLocation(context: Context): Location? {
    // Checked again here, since reading locations without the permission is not allowed; returning
    // null gives an unsorted list.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are asked. A provider that throws or has no fix is skipped, and the
    // fix with the latest time wins; null if none remains.
    return manager.getProviders(true)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
}
