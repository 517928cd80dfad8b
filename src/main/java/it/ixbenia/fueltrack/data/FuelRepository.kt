/*
 * Downloads fuel price data (today, history and a station index) from a configurable server into
 * the app's private files directory, then reads those files back as parsed JSON. syncAll fails
 * only when today's file cannot be fetched; errors on the history and index files are ignored.
 * Each download goes to a ".part" file that is then moved over the target. The station index is
 * parsed once and held in a cache shared by all instances, keyed by file path and modification
 * time. Missing, empty or unparseable files give null or an empty list.
 */
package it.ixbenia.fueltrack.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class FuelRepository(
    private val context: Context,
    private val baseUrl: String
) {

    companion object {
        /**
         * This cache lives in the companion, so every repository instance shares it; all reads and
         * writes happen under indexLock.
         */
        @Volatile private var cachedIndex: StationIndex? = null
        @Volatile private var cachedStamp: Long = -1L
        @Volatile private var cachedPath: String? = null
        private val indexLock = Any()

        /**
         * syncAll calls this after a new index lands, so the next read parses the file again even
         * if its stamp equals the cached one.
         */
        fun invalidateStationIndexCache() {
            synchronized(indexLock) {
                cachedIndex = null
                cachedStamp = -1L
                cachedPath = null
            }
        }

        private fun loadIndexCached(f: File): StationIndex? {
            val path = f.absolutePath
            // The stamp is taken before locking; a file deleted in between simply fails to parse
            // below.
            val stamp = f.lastModified()
            synchronized(indexLock) {
                if (cachedIndex != null && cachedStamp == stamp && cachedPath == path) {
                    return cachedIndex
                }
                // A parse failure returns null and keeps the previous cache, so the next call
                // tries again.
                val idx = runCatching {
                    JsonFormats.json.decodeFromString(
                        StationIndex.serializer(),
                        f.readText()
                    )
                }.getOrNull() ?: return null
                cachedIndex = idx
                cachedStamp = stamp
                cachedPath = path
                return idx
            }
        }
    }

    /**
     * The long read timeout leaves room for large data files.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    private fun root(): String = baseUrl.trim().trimEnd('/') + "/"
    private fun url(rel: String) = root() + rel.trimStart('/')

    private fun todayFile() = File(context.filesDir, "today.json")
    private fun historyFile() = File(context.filesDir, "history.json")
    private fun indexFile() = File(context.filesDir, "indice_impianti_mimit.json")

    /**
     * Blocking network and file work runs on the IO dispatcher; a failure of today.json ends up in
     * the returned Result.
     */
    suspend fun syncAll(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            downloadToFile(url("data/today.json"), todayFile())
            // history/indice facoltativi: un errore qui non fa fallire la sincronizzazione
            try { downloadToFile(url("data/history.json"), historyFile()) } catch (_: Exception) {}
            try {
                downloadToFile(url("data/indice_impianti_mimit.json"), indexFile())
                invalidateStationIndexCache()
            } catch (_: Exception) {}
            // Versioni server: indipendenti da today/history (niente throw che scarti il risultato sopra)
        }.also {
            // Runs after the sync whether it succeeded or failed; any error is swallowed, and the
            // sync Result is returned unchanged.
            runCatching { refreshAndroidAppVersionFromServer() }
        }
    }

    /**
     * Scarica le informazioni sull'ultima versione Android e le salva nelle impostazioni.
     */
    suspend fun refreshAndroidAppVersionFromServer(): Unit = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url("apps/app-android.json"))
            .header("Cache-Control", "no-store")
            .build()
        // A non-success response, a missing body or JSON that does not parse leaves the stored
        // version settings as they were.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use
            val body = resp.body?.string() ?: return@use
            val meta = runCatching {
                JsonFormats.json.decodeFromString(AndroidAppVersionJson.serializer(), body)
            }.getOrNull() ?: return@use
            context.fuelTrackDataStore.edit { p ->
                p[SettingsKeys.REMOTE_APP_LATEST_VERSION_CODE] = meta.latestVersionCode
                p[SettingsKeys.REMOTE_APP_LATEST_VERSION_NAME] = meta.latestVersionName
                p[SettingsKeys.REMOTE_APP_DOWNLOAD_URL] = meta.downloadUrl
                // A null message is stored as an empty string.
                p[SettingsKeys.REMOTE_APP_MESSAGE] = meta.message ?: ""
            }
        }
    }

    private fun downloadToFile(fullUrl: String, out: File) {
        val req = Request.Builder()
            .url(fullUrl)
            .header("Cache-Control", "no-store")
            .build()
        // An HTTP error throws, which makes syncAll fail for today.json but is ignored for the
        // optional files.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} for $fullUrl")
            val body = resp.body ?: throw IllegalStateException("Empty body")
            // Scrive su un file temporaneo: un download interrotto non tocca la cache buona.
            val part = File(out.parentFile, out.name + ".part")
            part.outputStream().use { o -> body.byteStream().copyTo(o) }
            // Replacing the target only after the full copy means readers see either the old
            // complete file or the new one.
            Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun readTodayFromCache(): TodayJson? {
        val f = todayFile()
        // Missing or zero-length files return null at once, and a parse error also returns null.
        if (!f.exists() || f.length() == 0L) return null
        return runCatching {
            JsonFormats.json.decodeFromString(TodayJson.serializer(), f.readText())
        }.getOrNull()
    }

    fun readHistoryFromCache(): HistoryJson? {
        val f = historyFile()
        if (!f.exists() || f.length() == 0L) return null
        return runCatching {
            JsonFormats.json.decodeFromString(HistoryJson.serializer(), f.readText())
        }.getOrNull()
    }

    fun readStationIndexDate(): String? = loadStationIndex()?.date

    fun getAllStations(): List<StationRow> = loadStationIndex()?.stations ?: emptyList()

    fun findStation(stationId: String): StationRow? {
        if (stationId.isBlank()) return null
        val idx = loadStationIndex() ?: return null
        // Linear scan that returns the first row whose id matches exactly.
        return idx.stations.firstOrNull { it.id == stationId }
    }

    fun searchStations(rawQuery: String, limit: Int = 20): List<StationRow> {
        val idx = loadStationIndex() ?: return emptyList()
        // Queries shorter than two characters after trimming return nothing; otherwise rows with
        // blank ids are skipped and at most limit matches are kept, in index order.
        if (rawQuery.trim().length < 2) return emptyList()
        return idx.stations.asSequence()
            .filter { it.id.isNotBlank() }
            .filter { StationSearch.stationRowMatchesQuery(it, rawQuery) }
            .take(limit)
            .toList()
    }

    private fun loadStationIndex(): StationIndex? {
        val f = indexFile()
        if (!f.exists() || f.length() == 0L) return null
        return loadIndexCached(f)
    }

    fun cacheInfo(): String =
        listOf(
            cacheInfoLine("today", todayFile()),
            cacheInfoLine("history", historyFile()),
            cacheInfoLine("indice", indexFile())
        ).joinToString("\n")

    /**
     * A missing file prints its label with an empty size, for example "history: ".
     */
    private fun cacheInfoLine(label: String, f: File) = "$label: ${if (f.exists()) f.length().toString() else ""}"
}
