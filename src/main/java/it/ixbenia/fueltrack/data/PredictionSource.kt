/*
 * Serializable record of one cited source, where every field is nullable and decodes as null when
 * its key is absent.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

@Serializable
data class PredictionSource(
    val title: String? = null,
    val publisher: String? = null,
    val publishedAt: String? = null,
    val url: String? = null,
    val snippet: String? = null
)
