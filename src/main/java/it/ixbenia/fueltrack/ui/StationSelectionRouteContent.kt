/*
 * Renders StationSelectionScreen for its destination; its only action, back, pops this entry off
 * the controller's back stack and returns to whichever screen navigated here.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class StationSelectionRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StationSelectionScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
