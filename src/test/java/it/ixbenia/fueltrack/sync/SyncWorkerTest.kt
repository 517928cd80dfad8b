/*
 * Checks SyncWorker in two ways. Enqueued through WorkManager against the stub server, a
 * successful run must redraw a placed summary widget. Invoked directly with hand-built
 * WorkerParameters, the run attempt count decides between retry and failure. WorkManager's
 * singleton is reset first, so the worker uses the current test's Application.
 */
package it.ixbenia.fueltrack.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import it.ixbenia.fueltrack.TestSupport
import it.ixbenia.fueltrack.widget.SummaryWidgetReceiver
import it.ixbenia.fueltrack.widget.awaitWidget
import it.ixbenia.fueltrack.widget.placeWidget
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncWorkerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    init {
        TestSupport.resetWorkManager()
    }

    @Test
    fun enqueuedSyncRefreshesTheWidget() {
        val server = TestSupport.dataServer()
        TestSupport.storeBaseUrl(ctx, TestSupport.baseUrl(server))
        // Placed before the sync so that its redraw can be observed.
        val id = placeWidget(ctx, SummaryWidgetReceiver::class.java)
        WorkManager.getInstance(ctx).enqueue(OneTimeWorkRequestBuilder<SyncWorker>().build())
        awaitWidget(ctx, id, "1.812 ▲0.004") // refreshed after a successful sync only
        server.shutdown()
    }

    @Test
    fun failedSyncIsRetriedThreeTimesThenFails() {
        val server = TestSupport.dataServer("data/today.json")
        TestSupport.storeBaseUrl(ctx, TestSupport.baseUrl(server))
        val wm = WorkManagerImpl.getInstance(ctx)
        // Attempts 0 to 3 are passed as runAttemptCount, and every run fails because today.json
        // answers 500.
        val results = (0..3).map {
            // Executors and the factory come from the real WorkManager. The two updater lambdas
            // throw if called, so a run that reported progress or foreground info would error out.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), it, 0,
                wm.configuration.executor, Dispatchers.Default, wm.workTaskExecutor, wm.configuration.workerFactory,
                { _, _, _ -> error("") }, { _, _, _ -> error("") },
            )
            runBlocking { SyncWorker(ctx, params).doWork() }
        }
        // Attempts 0, 1 and 2 return retry and attempt 3 returns failure, so a sync is tried four
        // times in all.
        assertEquals(List(3) { Result.retry() } + Result.failure(), results)
        server.shutdown()
    }
}
