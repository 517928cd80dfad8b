package it.ixbenia.fueltrack.update

/** Aggiornamento app segnalato dal backend remoto. */
data class AppUpdateOffer(
    val remoteVersionCode: Int,
    val remoteVersionName: String,
    val absoluteDownloadUrl: String,
    val message: String?,
)
