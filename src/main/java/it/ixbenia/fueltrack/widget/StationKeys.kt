/*
 * Defines the string keys that hold the station widget's title, four fuel prices and a subtitle in
 * the widget's Preferences state; StationContentFromState reads all of them except SUB.
 */
package it.ixbenia.fueltrack.widget

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** Chiavi nello stato Preferences del widget Glance. */
object StationKeys {
    val TITLE: Preferences.Key<String> = stringPreferencesKey("st_title")
    val BENZINA: Preferences.Key<String> = stringPreferencesKey("st_benzina")
    val GASOLIO: Preferences.Key<String> = stringPreferencesKey("st_gasolio")
    val GPL: Preferences.Key<String> = stringPreferencesKey("st_gpl")
    val METANO: Preferences.Key<String> = stringPreferencesKey("st_metano")
    val SUB: Preferences.Key<String> = stringPreferencesKey("st_sub")
}
