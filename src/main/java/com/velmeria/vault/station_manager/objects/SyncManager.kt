package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.cache2.VaultDocument
import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.coroutines.CoroutineScope
import local.toDisplayableErrors
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult

class SyncManager {
    companion object {
        /**
         * Returns the work as a suspend block; nothing runs until it is invoked.
         */
        private fun fullSyncTask(
            appComps: AppDependencies, vault: Vault, applicationContext: Context, station: Station,
            streamlinedAuthentication: () -> Unit
        ): suspend CoroutineScope.() -> SyncResult = {
            // Report the pending records as placeholder errors while the sync runs
            val placeHolderErrors = appComps.stationDb?.pendingIds?.let { toDisplayableErrors(it) }
            processSyncErrorsAsync(SyncResult(ParsedSyncResponse.SYNC_IN_PROGRESS, placeHolderErrors), appComps)
            val syncResult = runFullSyncAsync(appComps, vault, applicationContext, station, streamlinedAuthentication)

            // If sync is not in progress, handle the sync result
            if (syncResult.response != ParsedSyncResponse.SYNC_IN_PROGRESS) {
                // A result still marked in progress is neither handled nor clears the in-progress
                // flag.
                handleSyncResultAsync(applicationContext, syncResult, appComps)
                syncInProgressState.value = false
            }

            // Return the sync result
            syncResult
        }

        class EntryComparator : Comparator<VaultDocument> {
            override fun compare(o1: VaultDocument, o2: VaultDocument): Int {
                // Sorts oldest first; compareValues puts a null createdDate before any date.
                return compareValues(o1.createdDate, o2.createdDate)
            }
        }
    }
}
