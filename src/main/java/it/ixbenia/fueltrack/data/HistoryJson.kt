/*
 * Serializable history holding an optional last-update string and HistoryPoint series, empty when
 * missing from input.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class HistoryJson(
    val lastUpdate: String? = null,
    val series: List<HistoryPoint> = emptyList(),
)
