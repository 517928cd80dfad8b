/*
 * Groups the string Preferences DataStore keys for summary text: a title, four fuel entries, a
 * prediction and a sub line.
 */
package it.ixbenia.fueltrack.widget

import androidx.datastore.preferences.core.stringPreferencesKey

object SummaryKeys {
    /**
     * Renaming any key string hides values stored under the old name.
     */
    val TITLE = stringPreferencesKey("s_title")
    val BENZINA = stringPreferencesKey("s_benzina")
    val GASOLIO = stringPreferencesKey("s_gasolio")
    val GPL = stringPreferencesKey("s_gpl")
    val METANO = stringPreferencesKey("s_metano")
    val PREDICTION = stringPreferencesKey("s_prediction")
    val SUB = stringPreferencesKey("s_sub")
}
