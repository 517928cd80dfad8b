package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

/**
 * One fuel's expected move over the prediction horizon: "up", "down" or "stable".
 */
@Serializable
data class FuelPrediction(
    val direction: String? = null,
)
