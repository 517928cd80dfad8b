/*
 * Runs one background sync pass. It reads the stored base URL, using the default when the value is
 * missing or blank, and syncs everything through FuelRepository. It refreshes the widgets only
 * when the sync succeeds.
 */
package it.ixbenia.fueltrack.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.settings.DEFAULT_BASE_URL
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.widget.WidgetRefresher
import kotlinx.coroutines.flow.first

class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.fuelTrackDataStore.data.first()
        val baseUrl = (prefs[SettingsKeys.BASE_URL]?.takeIf { it.isNotBlank() }) ?: DEFAULT_BASE_URL

        val repo = FuelRepository(applicationContext, baseUrl)

        val out = repo.syncAll()
        // runAttemptCount starts at 0, so a failing sync asks for a retry on attempts 0, 1 and 2
        // and returns failure on the fourth run.
        return if (out.isSuccess) {
            WidgetRefresher.refresh(applicationContext)
            Result.success()
        } else {
            // Retry a few times before giving up
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
