/*
 * Drives the Settings screen of the running app: saving a base URL, choosing a fuel chip, and
 * picking a station from the search dialog. Every result is read back from DataStore. The h2000dp
 * qualifier lays the screen out 2000 dp tall. The second test swaps the ArchTaskExecutor delegate,
 * and stop() resets it after each test so the swap does not leak into others.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import it.ixbenia.fueltrack.MainActivity
import it.ixbenia.fueltrack.TestSupport
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class SettingsScreenTest {
    init {
        TestSupport.resetWorkManager()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun stop() = ArchTaskExecutor.getInstance().setDelegate(null)

    /**
     * Reads the current DataStore snapshot, blocking until the first value arrives.
     */
    private fun prefs() = runBlocking { ctx.fuelTrackDataStore.data.first() }

    private fun wait(until: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, condition = until)

    /**
     * An exact text match, unlike the substring searches elsewhere.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun savedUrlIsSyncedAndFuelChipStored() {
        val url = "http://127.0.0.1:9/dati/"
        openSettings()
        // The spaces around the URL check that it is trimmed before being stored.
        compose.onNodeWithText("URL base").performTextReplacement(" $url ")
        compose.onNodeWithText("Salva URL").performClick()
        // Periodic plus one-off.
        wait { WorkManager.getInstance(ctx).getWorkInfosByTag(SyncWorker::class.java.name).get().size == 2 }
        // The stored value has no surrounding spaces.
        assertEquals(url, prefs()[SettingsKeys.BASE_URL])

        compose.onNodeWithText("Gasolio").performClick()
        // The chip is stored as the lower-case key "gasolio".
        wait { prefs()[SettingsKeys.PREFERRED_FUEL] == "gasolio" }
    }

    @Test
    fun chosenStationIsStoredAndShown() {
        val index = "indice_impianti_mimit.json"
        // With the index copied into the app's files, search works without a sync. copyTo fails if
        // the file already exists.
        File("stubs/data-server/data/$index").copyTo(File(ctx.filesDir, index))
        openSettings()
        compose.onNodeWithText("Scegli distributore").performClick()
        val field = compose.onNodeWithText("Cerca", substring = true)
        val result = "Sant'Anna Carburanti"
        // Two words find the station, a single letter clears the results, and the same query finds
        // it again.
        for ((query, found) in listOf("sant anna" to true, "s" to false, "sant anna" to true)) {
            field.performTextReplacement(query)
            wait { shown(result) == found }
        }
        // The test recomposer resumes the click's coroutine off the main thread.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
        // Choosing a result closes the search and returns to Settings.
        compose.onNodeWithText(result).performClick()

        wait { shown("Salva URL") }
        // The stored id is that of the chosen row, and Settings shows its label.
        assertEquals("1001", prefs()[SettingsKeys.STATION_ID])
        compose.onNodeWithText(result).assertExists()
    }

    // Home has its own settings button.
    private fun openSettings() = compose.onNode(hasContentDescription("Impostazioni") and isSelectable()).performClick()
}
