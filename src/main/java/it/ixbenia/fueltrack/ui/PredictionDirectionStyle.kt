/*
 * Holds the label, symbol and color used to show a prediction direction.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.ui.graphics.Color

internal data class PredictionDirectionStyle(
    val label: String,
    val symbol: String,
    val color: Color,
)
