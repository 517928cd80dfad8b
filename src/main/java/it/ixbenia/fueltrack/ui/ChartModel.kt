/*
 * Groups the chart's axis labels, one series per fuel, and the y-axis bounds.
 */
package it.ixbenia.fueltrack.ui

internal data class ChartModel(
    val labels: List<String>,
    val fuels: List<FuelSeries>,
    val y: YAxisBounds
)
