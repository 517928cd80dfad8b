/*
 * Holds one fuel's chart data: nullable values plus an optional period minimum and maximum.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.ui.graphics.Color

internal data class FuelSeries(
    val key: String,
    val label: String,
    val color: Color,
    val values: List<Double?>,
    val periodMin: Double?,
    val periodMax: Double?,
)
