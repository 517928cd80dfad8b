/*
 * Groups one FuelTodayPrice per fuel kind, and any kind missing from the serialized input stays
 * null.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class PricesBlock(
    val benzina: FuelTodayPrice? = null,
    val gasolio: FuelTodayPrice? = null,
    val gpl: FuelTodayPrice? = null,
    val metano: FuelTodayPrice? = null,
)
