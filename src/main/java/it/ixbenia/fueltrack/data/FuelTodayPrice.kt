/*
 * Serializable value with day and week changes; any field missing from input deserializes as null.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelTodayPrice(
    val value: Double? = null,
    val deltaDay: Double? = null,
    val deltaWeek: Double? = null,
)
