/*
 * Declares the fixed set of app destinations as a sealed class, with each object carrying a route
 * key, a display label and a Material icon.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    object Home : Screen("home", "Home", Icons.Default.Home)
    object List : Screen("list", "Distributori", Icons.Default.LocalGasStation)
    /**
     * This is the only destination whose label is an empty string.
     */
    object Settings : Screen("settings", "", Icons.Default.Settings)
}
