/*
 * Holds the typed keys for values in the preferences DataStore: base URL, station, preferred fuel
 * and remote app-update details. The latest version code is the only integer key; all others are
 * strings.
 */
package it.ixbenia.fueltrack.settings

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object SettingsKeys {
    val BASE_URL = stringPreferencesKey("base_url")
    val STATION_ID = stringPreferencesKey("station_id")
    val PREFERRED_FUEL = stringPreferencesKey("preferred_fuel")
    val REMOTE_APP_LATEST_VERSION_CODE = intPreferencesKey("remote_app_latest_version_code")
    val REMOTE_APP_LATEST_VERSION_NAME = stringPreferencesKey("remote_app_latest_version_name")
    val REMOTE_APP_DOWNLOAD_URL = stringPreferencesKey("remote_app_download_url")
    val REMOTE_APP_MESSAGE = stringPreferencesKey("remote_app_message")
}
