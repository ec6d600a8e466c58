/*
 * Collects the view model's error record flow and turns each record with a status into a
 * SyncResult holding the errors from the error items flow. An in-progress status calls
 * onSyncInProgress on the document list, and any other status calls onSyncStateChanged.
 */
package com.velmeria.vault.station_manager.documentListScene

import com.velmeria.vault.station_manager.objects.SyncResult
import com.velmeria.vault.station_manager.objects.SyncStatus
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.toList

private object FlowSetupCoroutine {

    suspend fun run(documentList: VaultDocumentList) {
        val viewModel = documentList.viewModel
        // Nothing is collected unless both flows are non-null.
        if (viewModel.errorItemsFlow() != null && viewModel.errorRecordFlow() != null) {
            viewModel.errorRecordFlow()!!.collect {
                // A null record or null status skips that emission.
                val status = it?.status ?: return@collect
                // Only items that carry an error are passed on
                val errors = viewModel
                    .errorItemsFlow()!!
                    .toList()
                    ?.mapNotNull { errorItem -> errorItem.error }

                // toList suspends until the error items flow completes, so this point is reached
                // only after that.
                val parsingComplete = SyncResult(status, errors)
                if (parsingComplete.status == SyncStatus.SYNC_IN_PROGRESS) {
                    documentList.onSyncInProgress()
                } else {
                    documentList.onSyncStateChanged(parsingComplete)
                }
            }
        }
    }

}
