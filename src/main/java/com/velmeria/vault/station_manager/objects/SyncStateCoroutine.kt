package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult
import app.sync.local.ErrorEntity
import app.sync.local.toDisplayableErrors
import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a sync for a station: publishes an in-progress result, performs the sync and,
 * unless it is still in progress, completes it and clears the running flag.
 */
internal class SyncStateCoroutine(
    private val worker: AppDependencies,
    private val vault: Vault,
    private val context: Context,
    private val station: Station
) {
    suspend operator fun invoke(scope: CoroutineScope?): SyncResult {
        val snapshot: List<ErrorEntity>? = worker.syncDataSource.storedErrors
        // A null snapshot or null item list gives the in-progress result a null item list.
        val items = snapshot?.toDisplayableErrors()
        val progress = SyncResult(ParsedSyncResponse.SYNC_IN_PROGRESS, items)
        SyncManager.processSyncErrorsAsync(progress, worker)
        val result: SyncResult = SyncManager.runFullSyncAsync(worker, vault, context, station) {}
        // An in-progress result returns early, so handleSyncResultAsync is skipped and the running flag is
        // left unchanged.
        if (result.response == ParsedSyncResponse.SYNC_IN_PROGRESS) {
            return result
        } else {
            SyncManager.handleSyncResultAsync(context, result, worker)
        }
        // Reset only after handleSyncResultAsync has run for a finished result.
        SyncManager.syncInProgressState.value = false
        return result
    }
}
