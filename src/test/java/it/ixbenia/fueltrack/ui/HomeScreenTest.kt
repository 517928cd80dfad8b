/*
 * Launches MainActivity with DataStore already pointing at a stub server and station 1001. It
 * checks what Home shows after a sync, on a failing download and for an update offer, and also
 * tests the pure chart helpers buildChartModel and yAxisBounds. Every server created goes into
 * servers and is shut down after the test. A test can retarget the running app by writing a new
 * base URL, and the UI follows it.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.ixbenia.fueltrack.MainActivity
import it.ixbenia.fueltrack.TestSupport
import it.ixbenia.fueltrack.data.HistoryPoint
import it.ixbenia.fueltrack.settings.SettingsKeys
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Declared before the init block, which already adds a server to it; in the other order it
     * would still be null there.
     */
    private val servers = mutableListOf<MockWebServer>()

    init {
        TestSupport.resetWorkManager()
        TestSupport.storeSettings(context) {
            it[SettingsKeys.BASE_URL] = TestSupport.baseUrl(server())
            it[SettingsKeys.STATION_ID] = "1001"
            // Home starts with no preferred fuel set.
            it.remove(SettingsKeys.PREFERRED_FUEL)
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    private fun server(vararg failing: String, versionCode: Int? = null) =
        TestSupport.dataServer(*failing, versionCode = versionCode).also { servers += it }

    /** Points the running app at [server], as saving the URL in the settings does. */
    private fun switchTo(server: MockWebServer) = TestSupport.storeBaseUrl(context, TestSupport.baseUrl(server))

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10 s until text is present, or until it is absent when shown is false.
     */
    private fun awaitShown(text: String, shown: Boolean = true) = compose.waitUntil(timeoutMillis = 10_000) { shows(text) == shown }

    /** The UI appears once DataStore has emitted, on another thread. */
    private fun sync() {
        awaitShown("Sincronizza")
        compose.onNodeWithText("Sincronizza").performClick()
    }

    @Test
    fun syncShowsAveragesPredictionSourcesAndFavouriteStation() {
        sync()
        awaitShown("1.812 €/L")
        // All of these come from the same sync of the stub data: a €/kg price, the trend text, the
        // sources heading and the favourite station's petrol price.
        for (text in listOf("1.389 €/kg", "Benzina in lieve rialzo", "▲ In aumento", "Prezzi medi dei carburanti", "Benzina: 1.799 €/L")) {
            assertTrue(text, shows(text))
        }
    }

    @Test
    fun failingTodayShowsTheError() {
        switchTo(server("data/today.json"))
        sync()
        // The status line carries the HTTP code of today.json, and with nothing cached Home says
        // so.
        awaitShown("Errore: HTTP 500")
        assertTrue(shows("Nessun dato in cache"))
    }

    @Test
    fun updateOfferShowsOnlyForANewerVersion() {
        switchTo(server(versionCode = 4))
        // Code 4 is not newer, so no banner may show.
        awaitShown("Aggiornamento disponibile", shown = false)
        switchTo(server(versionCode = 5))
        // Only the stored URL changes, with no sync click, and the banner appears once code 5 is
        // read from the new server.
        awaitShown("Aggiornamento disponibile")
    }

    @Test
    fun chartModelAndYAxisRules() {
        val model = buildChartModel(
            listOf(
                HistoryPoint("2026-12-01", benzina = 1.8, gasolio = 1.73, metano = 1.38),
                HistoryPoint("2026-12-02", gasolio = 1.70, metano = 1.39),
                HistoryPoint("2026-12-03", benzina = 1.83, gasolio = 1.71, metano = 1.37),
            ),
        )!!
        // Dates become day/month labels, one per point and in order.
        assertEquals(listOf("01/12", "02/12", "03/12"), model.labels)
        val benzina = model.fuels.first { it.key == "benzina" }
        // A fuel missing on a day has null at that position, and its period range covers only the
        // days with a value.
        assertEquals(listOf(1.8, null, 1.83), benzina.values)
        assertEquals(1.8 to 1.83, benzina.periodMin to benzina.periodMax)
        val gpl = model.fuels.first { it.key == "gpl" }
        // A fuel absent from every point still has a series, all null, with no range.
        assertEquals(listOf(null, null, null), gpl.values)
        assertNull(gpl.periodMin)
        assertEquals(1.37 to 1.39, model.fuels.first { it.key == "metano" }.let { it.periodMin to it.periodMax })
        // A history with no prices, or no points at all, gives no model.
        assertNull(buildChartModel(listOf(HistoryPoint("2026-12-01"))))
        assertNull(buildChartModel(emptyList()))

        // The cases include a wide spread and a zero-width range, 1.8..1.8.
        for ((min, max) in listOf(1.37 to 1.83, 0.709 to 1.812, 1.8 to 1.8)) {
            val y = yAxisBounds(min, max)
            val steps = (y.max - y.min) / y.step
            // The bounds must enclose the data and stay non-empty even when min equals max.
            assertTrue("$min..$max -> $y", y.min <= min && y.max >= max && y.max > y.min)
            // The span must be a whole number of steps, within 1e-6 to allow for floating-point
            // error.
            assertEquals("$y", Math.round(steps).toDouble(), steps, 1e-6)
        }
    }
}
