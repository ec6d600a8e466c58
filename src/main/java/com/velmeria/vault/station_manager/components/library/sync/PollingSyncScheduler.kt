package com.velmeria.vault.station_manager.components.library.sync

import syncing.SyncScheduler
import app.common.withCurrentVaultAndStation
import app.station.state.ParsedSyncResponse
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polling implementation of SyncScheduler.
 */
class PollingSyncScheduler(private val appComps: AppDependencies) : SyncScheduler {
    private val scope =
        CoroutineScope(Dispatchers.IO)

    /**
     * Null whenever polling is not running.
     */
    var job: Job? = null
        private set

    /**
     * Ensures the polling sync job is running.
     */
    override fun start() {
        // A finished job is replaced and a live one is kept, so repeated calls never launch
        // duplicate polling loops. Without a current vault and station this does nothing.
        withCurrentVaultAndStation(appComps.context) { _, _ ->
            job?.let {
                if (!it.isActive) {
                    it.cancel()
                    job = null
                }
            }
            if (job == null) {
                job = startPolling()
            }
        }
    }

    /**
     * Stops the polling sync and cancels the corresponding coroutine.
     */
    override fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Starts up the coroutine for the polling sync.
     */
    private fun startPolling() = scope.launch {
        // a sync left unfinished is cleaned up before syncing any changes
        val syncDataSource = appComps.syncDataSource
        // Runs once before the loop. The stored sync result is deleted and pending documents
        // uploaded only when it reports SYNC_IN_PROGRESS while no sync is running. A null database
        // skips the step.
        val lastSyncResult = syncDataSource?.loadSyncResult()
        if (lastSyncResult?.syncResponse == ParsedSyncResponse.SYNC_IN_PROGRESS
            && !SyncManager.syncInProgressState.value
        ) {
            syncDataSource?.deleteSyncResults()
            VaultStorage.loadVault(appComps.context)
                ?.let { vault ->
                    DocumentSyncState.uploadPendingDocuments(vault, appComps.context)
                }
        }

        // start the sync (using the sync service)
        while (isActive) {
            if (SyncTimeStore.isSyncOverdue(appComps)) {
                SyncService.startService(appComps)
            }

            // Checks once a minute (60000 ms). The delay is cancellable, so stop() ends the loop
            // here.
            delay(60000L)
        }
    }

    companion object
}
