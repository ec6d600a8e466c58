/*
 * Holds document lists as state flows: three lists that come from the cache service and are
 * enriched by the document source, plus an open-documents list that callers edit by index.
 * launchInitialLoad must run first, because it supplies the scope that reloads use. It loads once
 * from the cache, invokes the callback, and then starts observers for sync status and metadata
 * events. Status changes patch the three loaded lists by document id. Metadata events force a
 * reload and then emit a signal on the selection flow.
 */
package app.documents

import app.document.DocumentUiData
import app.documents2.StationDocumentSource
import app.documents3.DocumentsCacheService
import app.sort.SortListType
import app.sort.SortType
import app.station.state.DocumentStatus
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DocumentListStore(
    private val appComponents: AppDependencies,
    private val documentHelper: StationDocumentSource,
    private val documentsCacheService: DocumentsCacheService,
) : DocumentView2 {

    /**
     * Stays null until launchInitialLoad runs. Until then reloadDocuments and setSortType launch
     * nothing, although setSortType still stores the sort order.
     */
    private var coroutineScope : CoroutineScope? = null

    private val primaryDocs = MutableStateFlow(emptyList<DocumentUiData>())
    private val secondaryDocs = MutableStateFlow(emptyList<DocumentUiData>())
    private val tertiaryDocs = MutableStateFlow(emptyList<DocumentUiData>())

    private val documents = MutableStateFlow<List<DocumentUiData>>(emptyList())
    /**
     * With replay 1, a late collector still receives the latest signal. DROP_OLDEST lets emit
     * return without suspending, so once 11 signals are queued the oldest is discarded.
     */
    private val eventChannel: MutableSharedFlow<Unit> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Holds -1 until select is called; select stores any value without a range check.
     */
    private var selectedIndex = -1

    override fun getStationDocuments() = primaryDocs
    override fun getFilteredDocuments() = secondaryDocs
    override fun getDocuments() = documents
    override fun getRecentDocuments() = tertiaryDocs
    override fun getSelection() = eventChannel
    /**
     * Out-of-range indexes return null, e.g. index 3 or -1 on a three-element list.
     */
    override fun getDocumentAt(index: Int): DocumentUiData? {
        return if (isValidIndex(documents.value, index)) {
            documents.value[index]
        } else {
            null
        }
    }

    override fun setDocuments(legacyDocuments: List<DocumentUiData>) {
        documents.value = legacyDocuments
    }

    override fun launchInitialLoad(scope: CoroutineScope, callback: () -> Unit) {

        coroutineScope = scope
        // The callback runs only after the first load completes, so callers find the lists already
        // filled. Both observers start after the callback.
        scope.launch {
            loadDocuments(false)
            callback.invoke()
            launchStatusObserver(scope)
            launchEventObserver(scope)
        }


    }

    override fun getSelectedIndex(): Int {
        return selectedIndex

    }

    override fun indexOf(stationDocId: String): Int {
        // Returns -1 when no entry has the id, and the first position when several entries share
        // it.
        return documents.value.map { it.stationDocumentId }.indexOf(stationDocId)
    }

    override fun addDocument(legacyDocument: DocumentUiData) {
        // Duplicates are not checked; building a new list makes the state flow emit.
        documents.value = documents.value + listOf(legacyDocument)
    }

    override fun select(level: Int) {
        selectedIndex = level
    }

    override fun replaceAt(page: DocumentUiData, index: Int) {
        if (!isValidIndex(documents.value, index)) return
        // Edits go to a copy because assigning the same mutated list would compare equal to the
        // current value and no update would be emitted.
        val updatedDocuments = documents.value.toMutableList()
        updatedDocuments[index] = page
        documents.value = updatedDocuments
    }

    override fun closeDocumentAt(index: Int) {
        val updatedDocuments = documents.value.toMutableList()
        if (!isValidIndex(updatedDocuments, index)) return
        updatedDocuments.removeAt(index)
        documents.value = updatedDocuments
    }

    override fun reloadDocuments() {
        coroutineScope?.launch {
            loadDocuments(true)
        }
    }

    override fun setSortType(documentSortType: SortType, sortListType: SortListType) {
        documentsCacheService.setSortType(documentSortType, sortListType)
        coroutineScope?.launch {
            loadDocuments(true)
        }
    }

    /**
     * When forceRefresh is false, a non-null cached primary list is reused. The filtered list is
     * reused whenever it is non-null, even on a forced reload, and is refreshed with the flag true
     * only when it is null.
     */
    private suspend fun loadDocuments(forceRefresh: Boolean) {

        val primaryDataList = if(forceRefresh)
            documentsCacheService.refreshDocuments(
                appComponents.context,
                false
            )
        else documentsCacheService.documents.value ?: documentsCacheService.refreshDocuments(
                appComponents.context,
                false
            )

        val secondaryDataList = documentsCacheService.filteredDocuments.value ?:
        documentsCacheService.refreshDocuments(
            appComponents.context,
            true)

        primaryDocs.value = documentHelper.loadDocumentsWithMetadata(primaryDataList)
        secondaryDocs.value = documentHelper.loadDocumentsWithMetadata(secondaryDataList)

        // The recent list is fetched again on every load.
        val bookmarkDataList = documentsCacheService.loadDocuments(appComponents.context)
        tertiaryDocs.value = documentHelper.loadDocumentsWithMetadata(bookmarkDataList)

        // Keep only documents still present in the primary list that were neither removed nor failed
        val filteredList = documents.value.mapNotNull { doc ->
            primaryDocs.value.find { it.stationDocumentId == doc.stationDocumentId }
        }.filterNot { it.documentStatus == DocumentStatus.REMOVED || it.documentStatus == DocumentStatus.FAILED }

        // Open entries are replaced by their primary-list copies. For example, open [a, b] with a
        // FAILED in the primary list becomes [b].
        documents.value = filteredList

    }

    /**
     * For each id, only the first matching entry takes the new status, and ids absent from the
     * list are skipped.
     */
    private fun applyStatuses(
        map: Map<String, DocumentStatus>,
        docs: MutableStateFlow<List<DocumentUiData>>
    ) {
        val updated = docs.value.toMutableList()
        map.forEach { (id, status) ->
            val index = updated.indexOfFirst { it.stationDocumentId == id }
            if (index != -1) {
                updated[index] = updated[index].copy(documentStatus = status)
            }
        }
        docs.value = updated
    }

    private fun launchStatusObserver(scope: CoroutineScope) = scope.launch {
        // If a state list holds the same id twice, associate keeps the last status.
        DocumentSyncState.cacheScope.onEach { states ->
            val statusMap = states
                .associate { it.stationDocumentId to it.documentStatus }

            applyStatuses(statusMap, primaryDocs)
            applyStatuses(statusMap, secondaryDocs)
            applyStatuses(statusMap, tertiaryDocs)
        }.collect()
    }

    private fun launchEventObserver(scope: CoroutineScope) {
        scope.launch {
            // collect handles one event at a time, so each reload finishes before its signal is
            // emitted.
            SyncManager.metadataUpdatedEvents().collect {
                loadDocuments(true)
                eventChannel.emit(Unit)
            }

        }
    }

    private fun isValidIndex(list: List<DocumentUiData>, index: Int): Boolean {
        // For an empty list the range 0..-1 is empty, so every index is rejected.
        return index in 0..(list.size - 1)
    }
}
