/*
 * Holds a Y-axis range as min, max and step, visible only inside this module.
 */
package it.ixbenia.fueltrack.ui

internal data class YAxisBounds(
    val min: Double,
    val max: Double,
    val step: Double,
)
