/*
 * Runs a full repository sync off the calling thread, then reports the outcome through Compose
 * state. A failure stores its message in lastError. A success refreshes the widgets and then
 * reloads local data into the passed state holders.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.data.HistoryJson
import it.ixbenia.fueltrack.data.StationRow
import it.ixbenia.fueltrack.data.TodayJson
import it.ixbenia.fueltrack.widget.WidgetRefresher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncAndRefresh(
    context: Context,
    baseUrl: String,
    syncing: MutableState<Boolean>,
    lastError: MutableState<String?>,
    scope: CoroutineScope,
    today: MutableState<TodayJson?>,
    history: MutableState<HistoryJson?>,
    indexDate: MutableState<String?>,
    stationId: MutableState<String?>,
    preferredFuel: MutableState<String>,
    stationRow: MutableState<StationRow?>,
) {
    val repo = FuelRepository(context, baseUrl)
    // syncAll yields a Result that is branched on below, and the IO dispatcher keeps its blocking
    // work off the calling thread.
    val r = withContext(Dispatchers.IO) { repo.syncAll() }
    // The flag is cleared once, before either branch runs, so it is reset on both success and
    // failure.
    syncing.value = false
    // A failure that carries no message still gets the fallback text.
    r.onFailure { e ->
        lastError.value = e.message ?: "Errore sync"
    }.onSuccess {
        WidgetRefresher.refresh(context)
        reloadLocal(
            context = context,
            baseUrl = baseUrl,
            scope = scope,
            today = today,
            history = history,
            indexDate = indexDate,
            stationId = stationId,
            preferredFuel = preferredFuel,
            stationRow = stationRow,
        )
    }
}
