package app.station.library

import app.documents3.LibraryUiState
import app.station.state.DownloadStatusBroadcastPackage
import app.station.state.MetadataUpdatedBroadcastPackage
import app.station.state.ParsedSyncResponse
import app.station.state.WarningModeConfig
import app.sort.SortOption
import app.support2.trackDeviceTiming
import app.sync.local.SyncResult
import app.sync.local.toDisplayableErrors
import app.network.NetworkClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class DocumentListingViewModel {
  /**
   * Stable function references for UI callbacks.
   */
  fun toggleSearchBarRef(): () -> Unit = ::toggleSearchBar
  fun searchTermUpdatedRef(): (String) -> Unit = ::searchTermUpdated
  fun syncErrorDialogRef(): (Boolean) -> Unit = ::showSyncErrorDialog

  inner class StationSetCollector: FlowCollector<Set<Any?>> {
    /**
     * The set's contents are ignored; any emission triggers a full reload.
     */
    override suspend fun emit(value: Set<Any?>) {
      onStationsChanged()
    }

    suspend fun onStationsChanged() {
      requestLoadAllDocuments()
      refreshRecentDocumentsStatic()
    }
  }

  // Passes the category items on only when there are any.
  private class NonEmptyCollectionMapper(private val downstream: FlowCollector<Collection<Any?>>) : FlowCollector<LibraryUiState> {
    override suspend fun emit(value: LibraryUiState) {
      val collection = value.categoryUiData.items
      if (collection.isNotEmpty()) {
        downstream.emit(collection)
      }
    }
  }

  class FilteredCollectionFlow(private val source: Flow<LibraryUiState>): Flow<Collection<Any?>> {
    override suspend fun collect(collector: FlowCollector<Collection<Any?>>) {
      source.collect(NonEmptyCollectionMapper(collector))
    }
  }

  inner class StationsUpdateSuspendLambda {
    suspend operator fun invoke(result: Any?): Any? {
      // The element type is not checked at runtime; a wrong element type fails only when associate
      // reads it.
      val screenResult = screenResult(result as Set<DownloadStatusBroadcastPackage>)
      return screenResult
    }

    suspend fun screenResult(result: Set<DownloadStatusBroadcastPackage>) {
      // Both lists are read from state before the single update, so they reflect the same
      // snapshot.
      val updatedAllDocuments = state.value.documentListUiData.allDocuments.toList()
      val updatedRecentDocuments = state.value.documentListUiData.recentDocuments.toList()
      // With duplicate stationDocumentId entries, the last one iterated wins.
      val statusMap = result.associate { it.stationDocumentId to it.documentStatus }
      applyStatusToDocumentsStatic(statusMap, updatedAllDocuments)
      applyStatusToDocumentsStatic(statusMap, updatedRecentDocuments)
      uiState.update { it.copy(documentListUiData = it.documentListUiData.copy(allDocuments = updatedAllDocuments, recentDocuments = updatedRecentDocuments)) }
    }
  }

  inner class StateUpdateCollector: FlowCollector<MetadataUpdatedBroadcastPackage> {
    /**
     * The payload is ignored; every metadata broadcast rebuilds categories, then reloads all and
     * recent documents.
     */
    override suspend fun emit(value: MetadataUpdatedBroadcastPackage) {
      onStateChanged()
    }

    suspend fun onStateChanged() {
      buildAllCategoryStatic()
      requestLoadAllDocuments()
      refreshRecentDocumentsStatic()
    }
  }

  inner class StateValueSuspendLambda {
    /**
     * Maps each state emission to its current search term.
     */
    suspend operator fun invoke(value: Any?): Any? {
      return (value as LibraryUiState).searchUiData.searchTerm
    }
  }

  inner class SearchQueryCollector: FlowCollector<String> {
    override suspend fun emit(value: String) {
      searchStations(value)
    }

    suspend fun searchStations(searchTerm: String) {
      // An empty term skips the fetch, reloads the category filters and clears every category
      // status.
      if (searchTerm.length == 0) {
        loadCategoryFiltersStatic()
        setCategoryStatusesStatic(emptyMap())
        return
      }
      val sortType = sortProvider(SortOption.SORT_LIST_ALL_DOCUMENTS)
      // Only fetchDocuments is timed, not building or applying the results.
      val startTime = NetworkClock.instance.currentTime()
      val result = fetchDocuments(searchTerm, sortType)
      val endTime = NetworkClock.instance.currentTime()
      trackDeviceTiming("quality:stationmanager - Search Results Time Document Listing", "StationManager.SearchResultsTimeDocumentListing", startTime, endTime)
      // Read after the fetch, so a toggle made during the search is honoured.
      val categoryEnabled = state.value.categoryUiData.enabled
      val resultMap = buildResultMapStatic(result, searchTerm, categoryEnabled)
      setCategoryStatusesStatic(resultMap)
      updateDocumentTypesStatic(result)
    }
  }

  inner class BooleanFlagSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      return refreshDocuments(value as Boolean)
    }

    suspend fun refreshDocuments(syncInProgress: Boolean) {
      // The sync flag is published before the reload starts.
      uiState.update { it.copy(syncInfoUiData = it.syncInfoUiData.copy(syncInProgress = syncInProgress)) }
      reloadDocuments()
    }
  }

  inner class ReloadCollector: FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
      onReloadRequested()
    }

    suspend fun onReloadRequested() {
      reloadDocuments()
    }
  }

  inner class FilterResultCollector : FlowCollector<SyncResult?> {
    override suspend fun emit(value: SyncResult?) {
      applyFilterResult(value)
    }

    suspend fun applyFilterResult(result: SyncResult?) {
      // A null result is shown as NO_UPDATES rather than skipping the update.
      val syncResponse = result?.syncResponse ?: ParsedSyncResponse.NO_UPDATES
      val errorFlow = syncResultService.syncErrors
      // first() suspends until syncErrors emits and uses only that value; a null value leaves
      // displayableErrors null.
      val firstFlowValue = errorFlow.first()
      val displayableErrors = if (firstFlowValue != null) toDisplayableErrors(firstFlowValue) else null
      val resultData = app.station.state.SyncResult(syncResponse, displayableErrors)
      uiState.update { it.copy(syncInfoUiData = it.syncInfoUiData.copy(syncResult = resultData)) }
    }
  }

  inner class ResultSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      val screenResult = screenResult(value as WarningModeConfig)
      return screenResult
    }

    suspend fun screenResult(result: WarningModeConfig) {
      uiState.update { it.copy(warningModeBarUiData = it.warningModeBarUiData.copy(bannerText = result.bannerText)) }
    }
  }

  inner class OptionSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      val screenResult = screenResult(value as Boolean)
      return screenResult
    }

    suspend fun screenResult(result: Boolean) {
      uiState.update { it.copy(warningModeBarUiData = it.warningModeBarUiData.copy(showWarningModeBar = result)) }
    }
  }
}
