/*
 * Serializable data class whose fields all have defaults, so missing keys decode as null, or as an
 * empty list for sources.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class TodayJson(
    val date: String? = null,
    val lastUpdate: String? = null,
    val prices: PricesBlock? = null,
    val prediction: PredictionBlock? = null,
    val sources: List<PredictionSource> = emptyList()
)
