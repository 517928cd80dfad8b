/*
 * Suspends while a new FuelRepository built for baseUrl refreshes the Android app version from the
 * server.
 */
package it.ixbenia.fueltrack.ui

import android.content.Context
import it.ixbenia.fueltrack.data.FuelRepository

internal suspend fun refreshAndroidAppVersion(
    context: Context,
    baseUrl: String,
) {
    val repo = FuelRepository(context, baseUrl)
    repo.refreshAndroidAppVersionFromServer()
}
