/*
 * Settings reads the preferences as a flow that is null until its first emission. That flow drives
 * the fuel chips, the station label and the cache text. The URL field is local text, seeded once
 * from the DataStore and written back only on save, which then asks for a one-off sync. Fuel and
 * station changes are stored first and the widgets refreshed afterwards. The station id is turned
 * into a label by searching the cached index on the IO dispatcher.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.settings.DEFAULT_BASE_URL
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.sync.SyncScheduler
import it.ixbenia.fueltrack.widget.WidgetRefresher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Server URL, preferred fuel, favourite station, cache info, the way to the info screen and the
 * support block.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onStationSelection: () -> Unit, onInfo: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the first emission, the fuel shows as benzina and no station is shown.
    val prefs by context.fuelTrackDataStore.data.collectAsState(initial = null)
    var url by remember { mutableStateOf("") }
    // Runs once per entry into the screen, so DataStore emissions never overwrite what the user is
    // typing. A blank stored URL is shown as the default.
    LaunchedEffect(Unit) {
        url = context.fuelTrackDataStore.data.first()[SettingsKeys.BASE_URL]?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
    }
    val fuel = prefs?.get(SettingsKeys.PREFERRED_FUEL) ?: "benzina"
    // A blank stored id counts as no station chosen.
    val stationId = prefs?.get(SettingsKeys.STATION_ID)?.takeIf { it.isNotBlank() }
    // Only the cache is read here, so the URL given to the repository does not matter.
    val repo = remember { FuelRepository(context, DEFAULT_BASE_URL) }
    // The index is parsed off the main thread, as on Home.
    val stationLabel by produceState<String?>(null, stationId) {
        // Keyed on stationId, so a new choice is looked up again. An id missing from the index, or
        // a row without a label, is shown as the bare id.
        value = stationId?.let { withContext(Dispatchers.IO) { repo.findStation(it)?.label } ?: it }
    }
    // Recomputed only when prefs emit, not on every recomposition.
    val cacheInfo = remember(prefs) { repo.cacheInfo() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Impostazioni") },
                navigationIcon = { Button(onClick = onBack) { Text("Indietro") } },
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
            Text("Server dati", fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("URL base") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = {
                scope.launch {
                    // A blank URL is stored as is and read everywhere as the default.
                    context.fuelTrackDataStore.edit { it[SettingsKeys.BASE_URL] = url.trim() }
                    // Runs after edit has finished, so the one-off sync reads the new URL.
                    SyncScheduler.runOnce(context)
                }
            }) { Text("Salva URL") }

            Text("Carburante preferito", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (option in listOf("benzina", "gasolio", "gpl", "metano")) {
                    FilterChip(
                        selected = fuel == option,
                        onClick = {
                            scope.launch {
                                context.fuelTrackDataStore.edit { it[SettingsKeys.PREFERRED_FUEL] = option }
                                // The widgets are refreshed only after the write completes, so
                                // they render the newly chosen fuel.
                                WidgetRefresher.refresh(context)
                            }
                        },
                        label = { Text(fuelLabel(option)) },
                    )
                }
            }

            Text("Distributore preferito", fontWeight = FontWeight.Bold)
            Text(stationLabel ?: "Nessun distributore scelto")
            OutlinedButton(onClick = onStationSelection) { Text("Scegli distributore") }

            Text("Cache", fontWeight = FontWeight.Bold)
            Text(cacheInfo, style = MaterialTheme.typography.bodySmall)

            OutlinedButton(onClick = onInfo) { Text("Informazioni") }
            SettingsSupportContent(context)
        }
    }
}
