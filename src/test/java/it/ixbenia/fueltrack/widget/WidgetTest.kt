/*
 * Helpers and tests for the home-screen widgets under Robolectric. placeWidget binds a widget id
 * through the shadow AppWidgetManager and sends it a first update by hand. idleUntil drives the
 * main looper until Glance has drawn, and texts reads every TextView out of the drawn view tree;
 * awaitWidget combines the last two. The tests fill the cache with a stub sync, then check what
 * the summary and station widgets show after a refresh, with no cache and after BOOT_COMPLETED,
 * and that both previews are published.
 */
package it.ixbenia.fueltrack.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import it.ixbenia.fueltrack.TestSupport
import it.ixbenia.fueltrack.data.FuelRepository
import it.ixbenia.fueltrack.settings.SettingsKeys
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Depth-first, so texts come in layout order. Null and views that are neither TextView nor
 * ViewGroup give nothing.
 */
private fun texts(v: Any?): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Runs the main looper, where Glance draws, until [done]; fails with [what] after 20 s. */
private fun idleUntil(what: () -> Any, done: () -> Boolean) {
    // 400 rounds of 50 ms make up the 20 s limit.
    repeat(400) {
        if (done()) return
        // Advances the looper clock and runs due tasks, while the sleep gives other threads real
        // time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    // what is evaluated only here, so the message shows the state at the timeout.
    fail("${what()}")
}

/**
 * File-level, so it keeps counting across every test in the same run.
 */
private var lastId = 0

/** Places a widget as a launcher does; ids are never reused, as Glance sessions outlive a test. */
internal fun placeWidget(ctx: Context, receiver: Class<out BroadcastReceiver>): Int {
    val id = ++lastId
    WorkManager.getInstance(ctx) // Robolectric has a process name on the main thread only
    // Binding the provider makes the shadow report this id as a placed widget of receiver.
    val shadow = shadowOf(AppWidgetManager.getInstance(ctx))
    shadow.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(ctx, receiver) })
    // The first update registers it with Glance (by hand: Robolectric would send it to both receivers).
    receiver.getConstructor().newInstance().apply {
        // goAsync hands out the receiver's pending result, so one must be set before onReceive
        // runs.
        pendingResult = BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0)
        onReceive(ctx, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }
    // Returns only once Glance has produced a view for the id, so later refreshes find a live
    // widget.
    idleUntil({ id }) { shadow.getViewFor(id) != null }
    return id
}

internal fun awaitWidget(ctx: Context, id: Int, vararg expected: String) {
    // Re-read on every poll, since the shadow holds only the latest views.
    val shown = { texts(shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)) }
    // Each expected string must appear inside some shown text: "▲0.004" alone would match "1.812
    // ▲0.004".
    idleUntil(shown) { expected.all { e -> shown().any { e in it } } }
}

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    init {
        TestSupport.resetWorkManager()
    }

    /**
     * Fills the cache from the stub server. The server is down before any widget reads, so widgets
     * show cached data only.
     */
    private fun syncCache() = TestSupport.dataServer().run {
        runBlocking { FuelRepository(ctx, url("/").toString()).syncAll() }
        shutdown()
    }

    @Test
    fun refreshShowsCachedAveragesAndFavouriteStation() {
        syncCache()
        TestSupport.storeSettings(ctx) {
            // The spaces around the id check that it is trimmed before the lookup.
            it[SettingsKeys.STATION_ID] = " 1001 "
            it[SettingsKeys.PREFERRED_FUEL] = "gasolio"
        }
        val summary = placeWidget(ctx, SummaryWidgetReceiver::class.java)
        val station = placeWidget(ctx, StationWidgetReceiver::class.java)
        runBlocking { WidgetRefresher.refresh(ctx) }
        // The summary shows the date, each price with its daily change as formatPriceWithDelta
        // prints it, the trend text and the update time.
        awaitWidget(
            ctx, summary, "— 2026-12-14", "1.812 ▲0.004", "1.701 ▼0.002", "0.712 —", "in lieve rialzo", "Agg. 2026-12-14 08:30",
        )
        // The station widget prices the preferred fuel, gasolio.
        awaitWidget(ctx, station, "Sant'Anna Carburanti", "1.689", "€/L")
    }

    @Test
    fun refreshWithoutCacheShowsPlaceholders() {
        TestSupport.storeSettings(ctx) { it[SettingsKeys.STATION_ID] = "1001" }
        val summary = placeWidget(ctx, SummaryWidgetReceiver::class.java)
        val station = placeWidget(ctx, StationWidgetReceiver::class.java)
        runBlocking { WidgetRefresher.refresh(ctx) }
        // With no cache, the station falls back to its id and a dash, and the summary prompts to
        // sync.
        awaitWidget(ctx, station, "Impianto ID 1001", "—")
        awaitWidget(ctx, summary, "FuelTrack", "—", "Sincronizza per aggiornare i dati.")
    }

    @Test
    fun bootCompletedRefreshesPlacedWidgets() {
        syncCache()
        val summary = placeWidget(ctx, SummaryWidgetReceiver::class.java)
        // Sent through the context so it reaches whichever registered receiver handles boot, which
        // must redraw the widget from the cache.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitWidget(ctx, summary, "1.812 ▲0.004")
    }

    @Test
    fun publishesBothPreviews() {
        placeWidget(ctx, SummaryWidgetReceiver::class.java)
        // Robolectric keeps one preview per category: record each one.
        val seen = mutableListOf<List<String>>()
        // Replaces the shadow's private map so each put is recorded before the next one can
        // overwrite it.
        ReflectionHelpers.setField(
            shadowOf(AppWidgetManager.getInstance(ctx)), "widgetPreviews",
            object : HashMap<Int, RemoteViews>() {
                override fun put(key: Int, value: RemoteViews) =
                    super.put(key, value).also { seen += texts(value.apply(ctx, FrameLayout(ctx))) }
            },
        )
        runBlocking { WidgetPreviewPublisher.publishIfSupported(ctx) }
        // Exactly two previews: the summary first, the station second.
        assertTrue("$seen", seen.size == 2 && "Medie nazionali" in seen[0] && "Il tuo distributore" in seen[1])
    }
}
