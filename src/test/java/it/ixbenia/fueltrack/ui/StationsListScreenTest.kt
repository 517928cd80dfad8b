/*
 * Opens the stations list with the stub index in the app's files and a fake last known network
 * location, then reads labels and distances in screen order. With coarse location granted, the
 * list runs nearest first and shows a km distance for each station that has one. Without the
 * permission every station is still listed, with no distances.
 */
package it.ixbenia.fueltrack.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.ixbenia.fueltrack.MainActivity
import it.ixbenia.fueltrack.TestSupport
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class StationsListScreenTest {
    init {
        TestSupport.resetWorkManager()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The expected top-to-bottom order with permission. Four of the five get a distance, the last
     * one none.
     */
    private val byDistance = listOf(
        "Carburanti Porta Romana",
        "Distributore Città Alta",
        "Sant'Anna Carburanti",
        "Stazione Forlì Sud",
        "Self Service Senza Coordinate",
    )

    /** Labels and km from Milano, top to bottom. */
    private fun openList(): List<String> {
        val index = "indice_impianti_mimit.json"
        File("stubs/data-server/data/$index").copyTo(File(app.filesDir, index))
        // The Robolectric shadow lets the test enable the network provider and set its last fix,
        // which the list uses for distances.
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        val p = LocationManager.NETWORK_PROVIDER
        manager.setProviderEnabled(p, true)
        manager.setLastKnownLocation(
            p,
            Location(p).apply {
                latitude = 45.46
                longitude = 9.19
            },
        )
        compose.onNodeWithText("Distributori").performClick()
        // Up to 10 s for the list to load from the index file.
        compose.waitUntil(timeoutMillis = 10_000) { texts().any { it in byDistance } }
        // Keeps only station labels and distance texts, still in screen order.
        return texts().filter { it in byDistance || it.endsWith(" km") }
    }

    /**
     * An empty substring matches every node with text. Sorting by the top edge gives screen order
     * regardless of tree order.
     */
    private fun texts() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }
        .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun withPermissionNearestComeFirstWithDistances() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val (labels, km) = openList().partition { it in byDistance }
        assertEquals(byDistance, labels)
        // Each distance is parsed after dropping the " km" suffix, e.g. "3.2 km" gives 3.2.
        val d = km.map { it.removeSuffix(" km").toDouble() }
        // Four distances for five stations.
        assertEquals(4, d.size)
        // Ascending, so nearer stations come first.
        assertEquals(d.sorted(), d)
    }

    @Test
    fun withoutPermissionAllShowWithoutKm() {
        // Compared as sets, so order is not checked, and any " km" text would make the sets
        // differ.
        assertEquals(byDistance.toSet(), openList().toSet())
    }
}
