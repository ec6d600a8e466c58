package app.station

import android.content.Context
import app.common.withCurrentVaultAndStation
import syncing.BackgroundSyncScheduler
import worker.WorkScheduler

/**
 * Background sync for the stored station: the periodic SyncWorker is enqueued only while a vault
 * and a station are stored.
 */
class StationSourceAdapter(private val context: Context) : BackgroundSyncScheduler {
    override fun start() {
        withCurrentVaultAndStation(context) { _, _ ->
            WorkScheduler.start()
        }
    }

    override suspend fun awaitStop() {
        WorkScheduler.stop()
    }
}
