/*
 * Plain JUnit checks, with no Android runner, of pure rules the app relies on. They cover lenient
 * JSON decoding, station search matching, when an update is offered and how its URL is resolved,
 * and how the widget prints a price with its daily change. Each test feeds literal values and
 * compares exact results.
 */
package it.ixbenia.fueltrack.data

import androidx.datastore.preferences.core.preferencesOf
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.update.appUpdateOfferFromPrefs
import it.ixbenia.fueltrack.widget.WidgetRefresher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun decodingSkipsUnknownKeysAndDefaultsMissingOnes() {
        // The unknown "new" object is ignored, and every field other than date takes its default.
        val today = JsonFormats.json.decodeFromString(TodayJson.serializer(), """{"date":"2026-01-02","new":{"a":1}}""")
        assertEquals(TodayJson(date = "2026-01-02"), today)
        val index = JsonFormats.json.decodeFromString(StationIndex.serializer(), """{"stations":[{"id":"7","brand":"x"}]}""")
        // The row equals StationRow("7"), so "brand" is not kept on decoding.
        assertEquals(StationIndex(stations = listOf(StationRow("7"))), index)
    }

    @Test
    fun searchIgnoresCaseAccentsAndApostrophesAndNeedsTwoCharacters() {
        val citta = StationRow("1", label = "Distributore Città")
        val santAnna = StationRow("2", label = "Sant'Anna Carburanti")
        assertTrue(StationSearch.stationRowMatchesQuery(citta, "citta"))
        // Both words occur in the label regardless of order, case or accent, so the row matches.
        assertTrue(StationSearch.stationRowMatchesQuery(citta, "CITTÀ distr"))
        assertTrue(StationSearch.stationRowMatchesQuery(santAnna, "sant anna"))
        assertTrue(StationSearch.stationRowMatchesQuery(santAnna, "sant'anna"))
        // Every query word must occur: "mario" does not, so the row fails although "sant" matches.
        assertFalse(StationSearch.stationRowMatchesQuery(santAnna, "sant mario"))
        // A one-character query matches nothing.
        assertFalse(StationSearch.stationRowMatchesQuery(citta, "c"))
    }

    @Test
    fun updateIsOfferedAboveVersion4WithTheDownloadResolvedAgainstTheBase() {
        fun offer(code: Int, url: String) = appUpdateOfferFromPrefs(
            "https://host.example/ft/",
            preferencesOf(SettingsKeys.REMOTE_APP_LATEST_VERSION_CODE to code, SettingsKeys.REMOTE_APP_DOWNLOAD_URL to url),
        )?.absoluteDownloadUrl
        // Code 4 gives no offer, so only codes above 4 count as newer. A blank download URL also
        // gives none.
        assertNull(offer(4, "apps/a.apk"))
        assertNull(offer(5, " "))
        // A leading slash does not reach the host root: "/apps/a.apk" lands under the base's
        // "/ft/" path.
        assertEquals("https://host.example/ft/apps/a.apk", offer(5, "/apps/a.apk"))
        // An absolute URL is trimmed and kept as it is, not joined to the base.
        assertEquals("https://cdn.example/a.apk", offer(5, " https://cdn.example/a.apk"))
    }

    @Test
    fun widgetPriceShowsTheDayDeltaAsAnArrow() {
        fun f(value: Double?, delta: Double?) = WidgetRefresher.formatPriceWithDelta(FuelTodayPrice(value, delta))
        // The price is rounded to three decimals (1.8456 → 1.846). The delta prints as an arrow
        // plus its absolute value: 0.0124 → ▲0.012 and −0.0124 → ▼0.012.
        assertEquals("1.846 ▲0.012", f(1.8456, 0.0124))
        assertEquals("1.846 ▼0.012", f(1.8456, -0.0124))
        // A zero delta prints a dash and a null delta prints nothing. A missing price, or a
        // missing object, prints only a dash whatever the delta.
        assertEquals("1.846 —", f(1.8456, 0.0))
        assertEquals("1.846", f(1.8456, null))
        assertEquals("—", f(null, 0.01))
        assertEquals("—", WidgetRefresher.formatPriceWithDelta(null))
    }
}
