package it.ixbenia.fueltrack.update

import androidx.datastore.preferences.core.Preferences
import it.ixbenia.fueltrack.BuildConfig
import it.ixbenia.fueltrack.settings.SettingsKeys

/** Aggiornamento app segnalato dal backend remoto. */
data class AppUpdateOffer(
    val remoteVersionCode: Int,
    val remoteVersionName: String,
    val absoluteDownloadUrl: String,
    val message: String?,
)

/**
 * Se [pathOrUrl] è un URL assoluto HTTPS/HTTP, lo restituisce; altrimenti concatena base + path.
 */
fun resolveFuelTrackUrl(baseUrl: String, pathOrUrl: String): String {
    val p = pathOrUrl.trim()
    if (p.startsWith("https://") || p.startsWith("http://")) return p
    val b = baseUrl.trim().trimEnd('/')
    return "$b/${p.trimStart('/')}"
}

/**
 * Se nelle preferenze è presente una versione remota più alta di quella installata e un URL download,
 * restituisce l’offerta da mostrare.
 */
fun appUpdateOfferFromPrefs(
    baseUrl: String,
    prefs: Preferences,
): AppUpdateOffer? {
    val latest = prefs[SettingsKeys.REMOTE_APP_LATEST_VERSION_CODE] ?: return null
    if (latest <= BuildConfig.VERSION_CODE) return null
    val urlRaw = prefs[SettingsKeys.REMOTE_APP_DOWNLOAD_URL]?.trim().orEmpty()
    if (urlRaw.isEmpty()) return null
    val name = prefs[SettingsKeys.REMOTE_APP_LATEST_VERSION_NAME]?.trim().orEmpty()
    val msg = prefs[SettingsKeys.REMOTE_APP_MESSAGE]?.trim()?.takeIf { it.isNotEmpty() }
    val resolved = resolveFuelTrackUrl(baseUrl, urlRaw)
    return AppUpdateOffer(
        remoteVersionCode = latest,
        remoteVersionName = name,
        absoluteDownloadUrl = resolved,
        message = msg,
    )
}
