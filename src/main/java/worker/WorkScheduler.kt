package worker

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.components.library.sync.SyncWorker
import java.util.concurrent.TimeUnit

/**
 * Enqueues the background SyncWorker once per process; WorkManager runs it every 15 minutes (its
 * shortest period) and SyncWorker itself decides whether a sync is due.
 */
object WorkScheduler {
    private const val syncWorkName = "StationManagerPeriodicSync"

    fun start() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(DocViewerApp.context)
            .enqueueUniquePeriodicWork(syncWorkName, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    // Cancels the periodic SyncWorker and returns once WorkManager has done so.
    suspend fun stop() {
        WorkManager.getInstance(DocViewerApp.context).cancelUniqueWork(syncWorkName).await()
    }
}
