/*
 * Builds MockWebServer instances that serve the stubs directory and writes settings into the app's
 * DataStore before an activity reads them. It also clears WorkManager's static singleton. Tests
 * call resetWorkManager and the store helpers from their init blocks, before the compose rule
 * launches the activity, and shut their servers down themselves.
 */
package it.ixbenia.fueltrack

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.impl.WorkManagerImpl
import it.ixbenia.fueltrack.settings.SettingsKeys
import it.ixbenia.fueltrack.settings.fuelTrackDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Shared by the tests: the example data server of stubs/ and the state that outlives a test. */
object TestSupport {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private val dataTree = File("stubs/data-server")

    /**
     * Serves stubs/data-server like the static server of the README; paths in [failing] answer 500,
     * and [versionCode] replaces the latest version of apps/app-android.json when given.
     */
    fun dataServer(vararg failing: String, versionCode: Int? = null): MockWebServer =
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The leading slash is dropped so the path resolves under dataTree:
                    // "/data/today.json" maps to stubs/data-server/data/today.json.
                    val path = request.path.orEmpty().trimStart('/')
                    val file = File(dataTree, path)
                    // A failing path answers 500 even when the file exists. Any other path without
                    // a regular file, directories included, answers 404.
                    if (path in failing || !file.isFile) return MockResponse().setResponseCode(if (path in failing) 500 else 404)
                    var body = file.readText()
                    // Applied to every served body, so any "latestVersionCode" field takes
                    // versionCode whatever the spacing after its colon; with 7 it reads
                    // "latestVersionCode": 7.
                    if (versionCode != null) body = body.replace(Regex("\"latestVersionCode\": *\\d+"), "\"latestVersionCode\": $versionCode")
                    return MockResponse().setBody(Buffer().writeUtf8(body))
                }
            }
            start()
        }

    /**
     * url("/") ends with a slash, so tests can append relative paths such as "apps/..." to it.
     */
    fun baseUrl(server: MockWebServer): String = server.url("/").toString()

    fun storeSettings(context: Context, block: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        // runBlocking returns only after the edit has completed, so the next DataStore reader sees
        // it.
        runBlocking { context.fuelTrackDataStore.edit { block(it) } }
    }

    fun storeBaseUrl(context: Context, url: String) = storeSettings(context) { it[SettingsKeys.BASE_URL] = url }

    /** WorkManager's static instance outlives Robolectric's per-test Application. */
    fun resetWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // Nulling both statics makes the next getInstance build an instance for the current
            // Application. getDeclaredField throws if either name is absent.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
