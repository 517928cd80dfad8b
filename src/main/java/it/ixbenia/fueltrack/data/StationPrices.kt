/*
 * Kotlinx-serializable prices, one nullable field per fuel; any fuel missing from the input
 * decodes as null.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class StationPrices(
    val benzina: Double? = null,
    val gasolio: Double? = null,
    val gpl: Double? = null,
    val metano: Double? = null,
)
