/*
 * Adapts the home destination to the navigation host by rendering HomeScreen with the current base
 * URL and routing its settings actions through the controller.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeRouteContent(
    private val navController: NavHostController,
    private val baseUrl: State<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading baseUrl.value during composition makes this content recompose whenever the
        // shared State changes; both settings callbacks navigate to the same route.
        HomeScreen(
            baseUrl = baseUrl.value,
            onSettingsClick = {
                navController.navigate(Screen.Settings.route)
            },
            onSettingsMenuClick = {
                navController.navigate(Screen.Settings.route)
            }
        )
    }
}
