/*
 * Dated fuel prices; every field defaults to null, so JSON lacking any key still decodes.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryPoint(
    val date: String? = null,
    val benzina: Double? = null,
    val gasolio: Double? = null,
    val gpl: Double? = null,
    val metano: Double? = null,
)
