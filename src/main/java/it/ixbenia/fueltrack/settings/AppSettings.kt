/*
 * Defines the fallback server address and one preferences DataStore, named fueltrack_settings,
 * reachable from any Context.
 */
package it.ixbenia.fueltrack.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

const val DEFAULT_BASE_URL = "https://www.fueltrack.example/fueltrack/"

val Context.fuelTrackDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "fueltrack_settings"
)
