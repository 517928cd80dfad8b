/*
 * Renders SettingsScreen for its navigation destination, turning each screen callback into a call
 * on the shared NavHostController.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SettingsRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the current entry instead of pushing a new one; the other two destinations use
        // literal route strings rather than Screen routes.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onStationSelection = { navController.navigate("station_selection") },
            onInfo = { navController.navigate("info") },
        )
    }
}
