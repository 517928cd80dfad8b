/*
 * Starts the app. Each activity creation schedules the periodic sync, starts publishing widget
 * previews and composes the navigation. FuelTrackNavigation waits for the stored base URL before
 * it builds anything. It then sets up a three-tab bottom bar and five routes, and passes the URL
 * as a State so that Home and the info screen follow later changes.
 */
package it.ixbenia.fueltrack

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import it.ixbenia.fueltrack.settings.DEFAULT_BASE_URL
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import it.ixbenia.fueltrack.sync.SyncScheduler
import it.ixbenia.fueltrack.ui.HomeRouteContent
import it.ixbenia.fueltrack.ui.InfoScreen
import it.ixbenia.fueltrack.ui.Screen
import it.ixbenia.fueltrack.ui.SettingsRouteContent
import it.ixbenia.fueltrack.ui.StationSelectionRouteContent
import it.ixbenia.fueltrack.ui.StationsListScreen
import it.ixbenia.fueltrack.ui.theme.FuelTrackTheme
import it.ixbenia.fueltrack.widget.WidgetPreviewPublisher
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Launcher activity: schedules the periodic sync, publishes the widget previews and hosts the
 * navigation between the screens.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, rotations included, before any UI is set.
        SyncScheduler.schedule(this)
        // Runs in lifecycleScope, so publishing is cancelled if the activity is destroyed first;
        // onCreate does not wait for it.
        lifecycleScope.launch { WidgetPreviewPublisher.publishIfSupported(this@MainActivity) }
        setContent {
            FuelTrackTheme {
                FuelTrackNavigation()
            }
        }
    }
}

@Composable
private fun FuelTrackNavigation() {
    val context = LocalContext.current
    // Null until DataStore emits, so no screen starts with the default URL by mistake.
    val stored by remember {
        context.fuelTrackDataStore.data.map { p ->
            p[SettingsKeys.BASE_URL]?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        }
    }.collectAsState(initial = null)
    // Passed on as a State rather than a String, so the routes that read it pick up a new URL
    // without rebuilding the graph. The fallback only covers reads made before the first emission.
    val baseUrl = remember { derivedStateOf { stored ?: DEFAULT_BASE_URL } }
    // Returning here also delays creating the nav controller, so the graph is built once, with the
    // real URL.
    if (stored == null) return

    val navController = rememberNavController()
    val current by navController.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Only these three routes have bar items; on station_selection and info, no item
                // is selected.
                for (screen in listOf(Screen.Home, Screen.List, Screen.Settings)) {
                    NavigationBarItem(
                        selected = current?.destination?.route == screen.route,
                        onClick = {
                            navController.navigate(screen.route) {
                                // Popping up to Home keeps Home as the only entry below a tab, so
                                // Back from any tab returns to Home. launchSingleTop stops a
                                // repeated tap from stacking a second copy.
                                popUpTo(Screen.Home.route)
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = screen.label.ifBlank { "Impostazioni" }) },
                        label = if (screen.label.isBlank()) null else ({ Text(screen.label) }),
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(padding),
        ) {
            // The route helpers return content lambdas, which are called here with the
            // destination's scope and back stack entry.
            composable(Screen.Home.route) { HomeRouteContent(navController, baseUrl)(this, it) }
            composable(Screen.List.route) { StationsListScreen() }
            composable(Screen.Settings.route) { SettingsRouteContent(navController)(this, it) }
            composable("station_selection") { StationSelectionRouteContent(navController)(this, it) }
            // Reads baseUrl.value during composition, so the info screen recomposes when the
            // stored URL changes.
            composable("info") { InfoScreen(baseUrl.value, onBack = { navController.popBackStack() }) }
        }
    }
}
