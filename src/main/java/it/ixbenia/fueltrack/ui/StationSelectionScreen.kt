/*
 * Searches the cached station index as the user types. Every change to the query reruns one
 * effect, which reads the whole index to decide whether it exists and then runs the search, both
 * on the IO dispatcher. Choosing a row stores its id as the favourite, refreshes the widgets and
 * then leaves the screen.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.data.StationRow
import it.ixbenia.fueltrack.settings.DEFAULT_BASE_URL
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.widget.WidgetRefresher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Searches the cached station index; choosing a station makes it the favourite and goes back. */
@Composable
fun StationSelectionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the cache is read here, so the URL given to the repository does not matter.
    val repo = remember { FuelRepository(context, DEFAULT_BASE_URL) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<StationRow>>(emptyList()) }
    // Starts as true, so the missing-index message does not flash before the first check.
    var hasIndex by remember { mutableStateOf(true) }
    // Keyed on query: each keystroke starts a new run, and the previous coroutine is cancelled.
    LaunchedEffect(query) {
        withContext(Dispatchers.IO) {
            // Loading every station only to test for emptiness happens on every query change.
            hasIndex = repo.getAllStations().isNotEmpty()
            results = repo.searchStations(query)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scegli distributore") },
                navigationIcon = { Button(onClick = onBack) { Text("Indietro") } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Cerca (almeno 2 caratteri)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown above the list; the search results still render below it.
            if (!hasIndex) Text("Indice impianti assente: sincronizza prima dalla Home.", Modifier.padding(top = 12.dp))
            LazyColumn {
                // Row ids are used as keys, so they must be unique within the results, since
                // LazyColumn rejects duplicate keys.
                items(results, key = { it.id }) { row ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The order is store, refresh, then leave, so the screen returned
                                // to finds the new id already saved.
                                scope.launch {
                                    context.fuelTrackDataStore.edit { it[SettingsKeys.STATION_ID] = row.id }
                                    WidgetRefresher.refresh(context)
                                    onBack()
                                }
                            }
                            .padding(vertical = 10.dp),
                    ) {
                        Text(row.label ?: row.id, style = MaterialTheme.typography.titleSmall)
                        row.address?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
