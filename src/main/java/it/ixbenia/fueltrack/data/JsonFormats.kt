/*
 * One shared Json setup that skips unknown keys, reads lenient syntax and coerces unusable values
 * to defaults.
 */
package it.ixbenia.fueltrack.data

import kotlinx.serialization.json.Json

object JsonFormats {
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
}
