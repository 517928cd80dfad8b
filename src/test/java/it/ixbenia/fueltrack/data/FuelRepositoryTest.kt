/*
 * Runs FuelRepository.syncAll against the stub server under Robolectric, then reads back what it
 * cached. This checks which downloads are required and what a failed sync leaves behind. Each
 * server is shut down before the cache is read, so every read comes from files rather than the
 * network. Separate FuelRepository instances on the same context share that cache, which the last
 * check uses to show that data from an earlier sync survives a broken one.
 */
package it.ixbenia.fueltrack.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.ixbenia.fueltrack.TestSupport
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.update.appUpdateOfferFromPrefs
import it.ixbenia.fueltrack.util.isSafeHttpUrl
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FuelRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Byte length of a stub file, compared with the sizes cacheInfo reports for the cached copies.
     */
    private fun size(name: String) = File("stubs/data-server/data", name).length()

    @Test
    fun syncCachesTheDataAndStoresTheAppVersionFromTheBaseUrl() {
        val server = TestSupport.dataServer(versionCode = 7)
        val base = TestSupport.baseUrl(server)
        val repo = FuelRepository(context, base)
        assertTrue(runBlocking { repo.syncAll() }.isSuccess)
        // From here on no request can succeed, so all reads below use the cache.
        server.shutdown()

        assertEquals("2026-12-14", repo.readTodayFromCache()?.date)
        assertNotNull(repo.readHistoryFromCache())
        assertEquals("2026-12-14", repo.readStationIndexDate())
        // "sant anna" and "citta" each find exactly one station, while a one-character query
        // returns an empty list rather than every station.
        assertEquals("1001", repo.searchStations("sant anna").single().id)
        assertEquals(listOf("1002"), repo.searchStations("citta").map { it.id })
        assertEquals(emptyList<StationRow>(), repo.searchStations("c"))
        // One line per file, label then size, so each cached file has the same length as its stub.
        assertEquals(
            "today: ${size("today.json")}\nhistory: ${size("history.json")}\nindice: ${size("indice_impianti_mimit.json")}",
            repo.cacheInfo(),
        )
        // The sync itself wrote the version and download URL to DataStore: versionCode 7 reaches
        // remoteVersionCode, and the relative download path is resolved against base.
        val offer = appUpdateOfferFromPrefs(base, runBlocking { context.fuelTrackDataStore.data.first() })
        assertEquals(7, offer?.remoteVersionCode)
        assertEquals(base + "apps/fueltrack-0.1.4.apk", offer?.absoluteDownloadUrl)
    }

    @Test
    fun onlyTodayIsRequiredForTheSync() {
        val server = TestSupport.dataServer("data/today.json")
        // With today answering 500, the whole sync fails.
        assertTrue(runBlocking { FuelRepository(context, TestSupport.baseUrl(server)).syncAll() }.isFailure)
        server.shutdown()

        val partial = TestSupport.dataServer("data/history.json", "data/indice_impianti_mimit.json")
        val repo = FuelRepository(context, TestSupport.baseUrl(partial))
        // History and index answering 500 still let the sync succeed. Their cache stays empty,
        // seen as blank sizes in cacheInfo and an empty station list.
        assertTrue(runBlocking { repo.syncAll() }.isSuccess)
        partial.shutdown()
        assertNotNull(repo.readTodayFromCache())
        assertNull(repo.readHistoryFromCache())
        assertEquals(emptyList<StationRow>(), repo.getAllStations())
        assertEquals("today: ${size("today.json")}\nhistory: \nindice: ", repo.cacheInfo())

        // A download cut off partway fails the sync and keeps the cached data.
        val dropping = MockWebServer().apply {
            // The body is cut off during transfer, so the download fails after the headers have
            // arrived. Any later request on this server gets 404.
            enqueue(MockResponse().setBody(File("stubs/data-server/data/today.json").readText()).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            enqueue(MockResponse().setResponseCode(404))
            start()
        }
        assertTrue(runBlocking { FuelRepository(context, TestSupport.baseUrl(dropping)).syncAll() }.isFailure)
        dropping.shutdown()
        // The today file cached by the partial sync still reads back with its date, so the broken
        // download did not overwrite it.
        assertEquals("2026-12-14", repo.readTodayFromCache()?.date)
    }

    @Test
    fun onlyHttpUrlsWithAHostAreSafe() {
        assertTrue(isSafeHttpUrl("https://prezzi.example/carburanti"))
        // Surrounding spaces and an upper-case scheme are accepted.
        assertTrue(isSafeHttpUrl(" HTTP://prezzi.example "))
        for (url in listOf(null, " ", "javascript:alert(1)", "https://", "file:///etc/hosts", "prezzi.example")) {
            assertFalse(url, isSafeHttpUrl(url))
        }
    }
}
