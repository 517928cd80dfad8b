/*
 * Pairs a fuel key with its display label and chart color.
 */
package it.ixbenia.fueltrack.ui

import androidx.compose.ui.graphics.Color

internal data class ChartFuelDef(val key: String, val label: String, val color: Color)
