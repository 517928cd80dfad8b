/*
 * Launches the real MainActivity under Robolectric and checks start-up: that Home appears with a
 * periodic sync scheduled, and that the bottom bar and Settings reach the stations list and the
 * Info page. The init block runs before the compose rule starts the activity. Each test therefore
 * begins with a fresh WorkManager and a stored base URL that refuses connections.
 */
package it.ixbenia.fueltrack

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    init {
        TestSupport.resetWorkManager()
        // A server that is down: no test reaches the default host, and Info must still open.
        val down = MockWebServer().run { start(); TestSupport.baseUrl(this).also { shutdown() } }
        // Stored before launch, so the first DataStore emission the app sees already carries this
        // URL.
        TestSupport.storeBaseUrl(ApplicationProvider.getApplicationContext(), down)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeAndSchedulesThePeriodicSync() {
        await("Sincronizza")
        // get() blocks until WorkManager answers the future, and exactly one ENQUEUED entry under
        // this unique name is required.
        val infos = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("fueltrack_periodic_sync").get()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
    }

    /**
     * Polls the semantics tree for up to 10 s until some node's text contains text, and throws on
     * timeout.
     */
    private fun await(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun bottomBarAndSettingsOpenTheScreensAndInfoWithTheServerDown() {
        await("Distributori")
        compose.onNodeWithText("Distributori").performClick()
        // With no index cached, the list shows this message instead of stations.
        await("Indice impianti assente")
        compose.onNodeWithContentDescription("Impostazioni").performClick()
        compose.onNodeWithText("Informazioni").performScrollTo().performClick()
        // Both texts are produced without the network, so the Info page opens although the server
        // is unreachable.
        compose.onNodeWithText("0.1.3 (build 4)").assertExists()
        compose.onNodeWithText("Prima installazione", substring = true).assertExists()
    }
}
