/*
 * Loads a sort result through the view model on the IO dispatcher. Depending on the sort mode, it
 * then sorts the full document list or refreshes the recent-documents fragment.
 */
package com.velmeria.vault.station_manager.documentListScene

import com.velmeria.vault.station_manager.objects.AppServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private object SortUpdateTask {

    suspend fun run(documentList: VaultDocumentList, sortOption: SortOption?, mode: SortMode) {
        // Execution resumes in the caller's context after the IO work.
        val result = withContext(Dispatchers.IO) {
            documentList.viewModel.loadSortResult(
                AppServices, sortOption, mode, documentList.applicationContext
            )
        }

        if (mode == SortMode.SORT_LIST_ALL_DOCUMENTS) {
            documentList.sortAllDocuments(result)
        } else {
            documentList.updateWithRecentObjects(documentList.recentFragment)
        }
    }

}
