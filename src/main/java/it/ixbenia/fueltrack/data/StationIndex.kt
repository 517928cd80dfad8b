/*
 * Kotlinx-serializable index of station rows; fields absent from the input decode as null or an
 * empty list.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class StationIndex(
    val version: Int? = null,
    val date: String? = null,
    val stations: List<StationRow> = emptyList(),
)
