package it.ixbenia.fueltrack.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Accetta solo URL http(s) con host.
 */
fun isSafeHttpUrl(url: String?): Boolean {
    // Null, empty and whitespace-only input is rejected before parsing.
    if (url.isNullOrBlank()) return false
    // Any exception while parsing counts as not an http(s) URL.
    return runCatching {
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase()
        (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}

/**
 * Apre un URL nel browser di sistema tramite un chooser.
 */
fun Context.openExternalUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        // Needed because the receiver may be a non-Activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(Intent.createChooser(intent, null))
}
