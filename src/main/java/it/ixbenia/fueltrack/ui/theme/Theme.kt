/*
 * Builds one fixed light Material 3 color scheme from private brand and slate colors and wraps
 * content in MaterialTheme with it. No dark scheme exists, so these colors apply whatever the
 * system setting is.
 */
package it.ixbenia.fueltrack.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BrandBlue = Color(0xFF2563EB)

private val Slate900 = Color(0xFF0F172A)

private val Slate600 = Color(0xFF475569)

private val Slate500 = Color(0xFF64748B)

private val Slate200 = Color(0xFFE2E8F0)

private val Slate100 = Color(0xFFF1F5F9)

private val Slate50 = Color(0xFFF8FAFC)

/**
 * Any role not set here keeps its lightColorScheme default.
 */
private val LightColors =
    lightColorScheme(
        primary = BrandBlue,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDBEAFE),
        onPrimaryContainer = Color(0xFF1E3A8A),
        secondary = Slate600,
        onSecondary = Color.White,
        background = Slate50,
        onBackground = Slate900,
        surface = Color.White,
        onSurface = Slate900,
        surfaceVariant = Slate100,
        onSurfaceVariant = Slate500,
        error = Color(0xFFDC2626),
        onError = Color.White,
        outline = Slate200,
    )

@Composable
fun FuelTrackTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden, so typography and shapes stay at the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = LightColors,
        content = content,
    )
}
