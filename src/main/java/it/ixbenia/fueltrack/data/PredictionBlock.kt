/*
 * Optional fields: an integer horizon, a summary and FuelPrediction entries keyed by string;
 * missing keys decode to null.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class PredictionBlock(
    val horizonDays: Int? = null,
    val summary: String? = null,
    val byFuel: Map<String, FuelPrediction>? = null,
)
