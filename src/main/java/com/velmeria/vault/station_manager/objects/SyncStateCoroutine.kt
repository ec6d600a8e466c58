package com.velmeria.vault.station_manager.objects

import I5.K_2
import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import j3.SyncResult
import j3.SyncStatus
import T2.ListConverter
import T2.SyncSnapshot

/**
 * Runs a sync for a station: publishes an in-progress result, performs the sync and,
 * unless it is still in progress, completes it and clears the running flag.
 */
internal class SyncStateCoroutine(
    private val worker: SyncWorker,
    private val vault: Vault,
    private val context: Context,
    private val station: Station
) {
    suspend operator fun invoke(scope: K_2?): SyncResult {
        val snapshot: SyncSnapshot? = worker.currentSnapshot()
        // A null snapshot or null item list gives the in-progress result a null item list.
        val items = snapshot?.items()?.let { ListConverter.convert(it) }
        val progress = SyncResult(SyncStatus.SYNC_IN_PROGRESS, items)
        SyncManager.publishResult(progress, worker)
        val result: SyncResult = SyncManager.runSync(worker, vault, context, station)
        // An in-progress result returns early, so completeSync is skipped and the running flag is
        // left unchanged.
        if (result.status() == SyncStatus.SYNC_IN_PROGRESS) {
            return result
        } else {
            SyncManager.completeSync(context, result, worker)
        }
        // Reset only after completeSync has run for a finished result.
        SyncManager.syncRunningState().value = false
        return result
    }
}
