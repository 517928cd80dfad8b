package it.ixbenia.fueltrack.ui

private data class YAxisBounds(
    val min: Double,
    val max: Double,
    val step: Double,
)
