package it.ixbenia.fueltrack.data

import kotlinx.serialization.Serializable

/**
 * The server's apps/app-android.json. Version code, name and download URL are required: without
 * them there is nothing to offer, and decoding fails.
 */
@Serializable
data class AndroidAppVersionJson(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val message: String? = null,
)
