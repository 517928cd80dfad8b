/*
 * A serializable station record in which only id is required; every other field defaults to null.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when a key is absent from the input.
 */
@Serializable
data class StationRow(
    val id: String,
    val label: String? = null,
    val q: String? = null,
    val prices: StationPrices? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val address: String? = null,
)
