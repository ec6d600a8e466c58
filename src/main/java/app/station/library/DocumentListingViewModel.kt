/*
 * Keeps the library screen's whole state in one MutableStateFlow of LibraryUiState, which every
 * user action and every background collector changes by copying it inside update. The init block
 * starts one coroutine per source: category selection, reload requests, metadata updates, download
 * statuses, sync progress, sync status, the debounced search term and the warning mode settings.
 * Documents come from the repository and pass through documentSource.loadDocumentsWithMetadata
 * before they reach the all, recent or search lists. One-time navigation goes out through a
 * conflated channel, and the search bar and sync dialog callbacks are bound method references
 * stored in the initial state.
 */
package app.station.library

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.DocumentFieldBuilder
import app.cache2.VaultDocument
import app.common.StringValue
import app.document.DocumentUiData
import app.documents2.DocumentCategoryRepository
import app.documents2.StationDocumentSource
import app.documents3.DocumentsCacheService
import app.documents3.LibraryAction
import app.documents3.LibraryActionType
import app.documents3.LibraryDocInfoModalData
import app.documents3.LibraryUiState
import app.documents3.NavEvent
import app.search.HitHighlight
import app.search.VaultSearchProvider
import app.sort.SortDialogUiData
import app.sort.SortListType
import app.sort.SortType
import app.station.state.DocumentStatus
import app.station.state.DownloadStatusBroadcastPackage
import app.station.state.MetadataUpdatedBroadcastPackage
import app.station.state.ParsedSyncResponse
import app.station.state.WarningModeConfig
import app.station.state.WarningModeManager
import app.support2.trackDeviceTiming
import app.sync.local.SyncDataSource
import app.sync.local.SyncResult
import app.sync.local.toDisplayableErrors
import app.network.NetworkClock
import app.ui.components.DialogErrorMessage
import app.ui.support.buildErrorText
import app.ui.support.clearErrorMessages
import app.ui.support.errorMessageFlow
import app.ui.support.errorTitleFlow
import app.ui.support.toDialogState
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.components.library.sync.SyncService
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentCategory
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.VaultStorage
import components.documentinfo.model.DocInfoAction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model of the library screen: the station's documents (all and recent pages), search with
 * highlights, sort, categories, document info, sync status and the warning mode bar.
 */
internal class DocumentListingViewModel(
  val appComponents: AppDependencies,
  private val savedStateHandle: SavedStateHandle,
  private val repository: DocumentsCacheService,
  private val searcher: VaultSearchProvider,
  private val syncDataSource: SyncDataSource,
  private val warningModeManager: WarningModeManager,
  private val documentIds: Set<String>,
  private val documentSource: StationDocumentSource,
  private val selectionSource: MutableStateFlow<String?>,
) : ViewModel() {

  /**
   * Reads and saves categories over the same repository that supplies the documents.
   */
  private val categoriesHelper = DocumentCategoryRepository(appComponents, repository)

  /**
   * The Ref functions run during construction, so the initial state already holds bound references
   * to the private search and sync dialog handlers that the UI calls.
   */
  private val uiState = MutableStateFlow(
    LibraryUiState.createInitial(
      searchTermUpdated = searchTermUpdatedRef(),
      onSearchDone = toggleSearchBarRef(),
      showSyncErrorDialog = syncErrorDialogRef(),
    )
  )
  val searchState: StateFlow<LibraryUiState> = uiState.asStateFlow()

  /**
   * With CONFLATED, the channel holds only the newest unsent event, so a second event sent before
   * the first is collected replaces it; receiveAsFlow gives each event to one collector.
   */
  private val actionChannel = Channel<NavEvent>(Channel.CONFLATED)
  val actionEventsFlow: Flow<NavEvent> = actionChannel.receiveAsFlow()

  /**
   * The single buffer slot lets one reload request wait while another reload runs; with that slot
   * full, tryEmit returns false and the request is dropped.
   */
  private val reloadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  /**
   * showNavigationError runs synchronously before any coroutine starts; every coroutine here runs
   * in viewModelScope and is cancelled when the view model is cleared.
   */
  init {
    showNavigationError()
    viewModelScope.launch { loadCategoryFiltersStatic() }
    viewModelScope.launch { applyLinkCategories() }
    // The first selection (and each later change of it) loads the all and recent documents.
    viewModelScope.launch {
      // A StateFlow emits its current value at once, so the first selection loads both lists;
      // distinctUntilChanged compares sets, so re-selecting the same keys does not reload.
      uiState.map { it.categoryUiData.selectedCategoryKeys }.distinctUntilChanged().collect(StationSetCollector())
    }
    viewModelScope.launch { reloadRequests.collect(ReloadCollector()) }
    // Each metadata update rebuilds the categories and then reloads both lists.
    viewModelScope.launch { SyncManager.metadataUpdatedEvents().collect(StateUpdateCollector()) }
    viewModelScope.launch {
      val statusLambda = StationsUpdateSuspendLambda()
      // Each emitted set of download statuses is patched into the lists already shown, without
      // reloading them.
      DocumentSyncState.cacheScope.collect { statusLambda(it) }
    }
    viewModelScope.launch {
      val syncLambda = BooleanFlagSuspendLambda()
      SyncManager.syncInProgressState.collect { syncLambda(it) }
    }
    // Each sync status becomes the screen's sync result, together with the stored errors.
    viewModelScope.launch { syncDataSource.statusFlow.collect(FilterResultCollector()) }
    viewModelScope.launch {
      val searchTermLambda = StateValueSuspendLambda()
      // Every state change maps to the term, and distinctUntilChanged drops the ones that leave it
      // as it was; the search runs only once the term has stayed the same for 100 ms, so typing
      // "a" then "ab" quickly searches only "ab".
      uiState.map { searchTermLambda(it) as String }.distinctUntilChanged().debounce(100).collect(SearchQueryCollector())
    }
    viewModelScope.launch {
      val bannerLambda = ResultSuspendLambda()
      warningModeManager.warningConfig().collect { bannerLambda(it) }
    }
    viewModelScope.launch {
      val barLambda = OptionSuspendLambda()
      warningModeManager.warningModeFlagState().collect { barLambda(it) }
    }
  }

  /**
   * Called on every resume of the screen: reloads the all and recent document lists.
   */
  fun refreshOnResume() {
    // The Boolean result of tryEmit is ignored, so a request that finds the buffer full is lost.
    reloadRequests.tryEmit(Unit)
  }

  fun onLibraryUiAction(action: LibraryAction) {
    when (action) {
      LibraryAction.AdminModeConfirmClick -> {
        // The dialog is closed in state before the settings navigation is sent.
        uiState.update { it.copy(isShowingAdminModeDialog = false) }
        sendEvent(NavEvent.NavToSettings)
      }
      is LibraryAction.ErrorIconClick -> showDocumentError(action.stationDocId)
      is LibraryAction.InfoIconClick -> showDocumentInfo(action.stationDocId)
      // Only starts the sync service; its results arrive through the sync flows collected in init.
      LibraryAction.RefreshClick -> SyncService.startService(appComponents)
      LibraryAction.ResetErrorMessage -> {
        // Clears the saved error as well as the one shown, because showNavigationError reads the
        // error from the saved state handle.
        savedStateHandle.clearErrorMessages()
        uiState.update { it.copy(errorMessage = null) }
      }
      is LibraryAction.SelectCategory -> selectCategory(action.key, action.toggleOn)
      is LibraryAction.SelectDocumentClick -> openDocument(action.stationDocId)
      is LibraryAction.SelectPage -> uiState.update { it.copy(currentPageIndex = action.index) }
      is LibraryAction.ShowAdminModeDialog -> uiState.update { it.copy(isShowingAdminModeDialog = action.show) }
      is LibraryAction.ShowCategoryDialog -> uiState.update { it.copy(isShowingCategoryDialog = action.show) }
      is LibraryAction.TitleBarItemClick -> onTitleBarItemClick(action.index)
      is LibraryAction.UpdateSortType -> updateSortType(action.sortType, action.dismissDialog)
      // The dialog content comes from the warning mode manager.
      LibraryAction.WarningModeBarClick -> uiState.update { it.copy(errorMessage = warningModeManager.toDialogState()) }
    }
  }

  /**
   * Actions of the document info modal; closing it hides the modal and clears the selection.
   */
  fun onSearchAction(action: DocInfoAction) {
    // Close is the only action handled; any other DocInfoAction is ignored.
    if (action is DocInfoAction.Close) {
      selectionSource.value = null
      uiState.update { it.copy(docInfoModalData = null) }
    }
  }

  private fun sendEvent(event: NavEvent) {
    // send on a conflated channel does not suspend, and the launch keeps this callable from
    // non-suspending code.
    viewModelScope.launch { actionChannel.send(event) }
  }

  private fun onTitleBarItemClick(index: Int) {
    // Indexes that match no LibraryActionType entry here are ignored.
    when (index) {
      LibraryActionType.SEARCH_ACTION.index -> toggleSearchBar()
      LibraryActionType.SORT_ACTION.index -> showSortDialog()
      LibraryActionType.SCAN_ACTION.index -> sendEvent(NavEvent.NavToQRCode)
      LibraryActionType.ADMIN_MODE_ACTION.index -> uiState.update { it.copy(isShowingAdminModeDialog = true) }
    }
  }

  // The error and title handed over in the navigation arguments are shown as a dialog.
  private fun showNavigationError() {
    // A null or empty message shows no dialog; a missing title becomes an empty string.
    val message = savedStateHandle.errorMessageFlow().value ?: ""
    if (message.isNotEmpty()) {
      val title = savedStateHandle.errorTitleFlow().value ?: ""
      uiState.update {
        it.copy(errorMessage = DialogErrorMessage(title = StringValue.DynamicString(title), message = StringValue.DynamicString(message)))
      }
    }
  }

  // The category keys of a document-listing link become the selected categories once the
  // station's categories are loaded.
  private suspend fun applyLinkCategories() {
    // Without link keys, the selection loaded with the categories is left as it is.
    if (documentIds.isEmpty()) return
    // Waits for the first state whose category list is not empty, that is, after
    // loadCategoryFiltersStatic has filled it; first() then stops collecting.
    val categories = FilteredCollectionFlow(uiState).first().filterIsInstance<DocumentCategory>()
    categoriesHelper.saveFilteredDocuments(categories, documentIds)
    // Changing the selected keys triggers the document reload through StationSetCollector.
    uiState.update { it.copy(categoryUiData = it.categoryUiData.copy(selectedCategoryKeys = documentIds)) }
  }

  /**
   * Page 0 is the all documents page; every other index counts as recent.
   */
  private fun currentListType(): SortListType =
    if (uiState.value.currentPageIndex == 0) SortListType.SORT_LIST_ALL_DOCUMENTS else SortListType.SORT_LIST_RECENT_DOCUMENTS

  private fun showSortDialog() {
    val listType = currentListType()
    val sortType = sortProvider(listType)
    // The last viewed time is offered only on the recent documents page.
    val showLastViewedTime = listType == SortListType.SORT_LIST_RECENT_DOCUMENTS
    val showEffectiveDate = documentSource.isEffectiveDateQueryable()
    // The dialog is opened with the sort type stored for the current list.
    uiState.update { it.copy(sortDialogUiData = SortDialogUiData(true, showLastViewedTime, sortType, showEffectiveDate)) }
  }

  private fun updateSortType(sortType: SortType, dismissDialog: Boolean) {
    val listType = currentListType()
    // The sort type is stored per list type, and only that list is reloaded.
    repository.setSortType(sortType, listType)
    // The dialog stays open unless dismissDialog is set, and it shows the new sort type either
    // way.
    uiState.update { it.copy(sortDialogUiData = it.sortDialogUiData.copy(showSortDialog = !dismissDialog, currentSortType = sortType)) }
    viewModelScope.launch {
      if (listType == SortListType.SORT_LIST_ALL_DOCUMENTS) requestLoadAllDocuments() else refreshRecentDocumentsStatic()
    }
  }

  private fun selectCategory(key: String, toggleOn: Boolean) {
    val categoryUiData = uiState.value.categoryUiData
    // The new key set is computed from the state read at the time of the click.
    val updatedKeys = categoriesHelper.toggleCategory(key, toggleOn, categoryUiData)
    // Saved first: the change of the selected keys reloads the documents from the saved selection.
    viewModelScope.launch {
      // Saves against the categories of the snapshot read before the launch.
      categoriesHelper.saveFilteredDocuments(categoryUiData.allCategories, updatedKeys)
      uiState.update { it.copy(categoryUiData = it.categoryUiData.copy(selectedCategoryKeys = updatedKeys)) }
    }
  }

  /**
   * Returns null when the repository has no document list or no document with that id, and the
   * first match otherwise.
   */
  private fun findDocument(stationDocId: String): VaultDocument? =
    repository.documents.value?.firstOrNull { it.documentId == stationDocId }

  private fun openDocument(stationDocId: String) {
    val document = findDocument(stationDocId) ?: return
    sendEvent(NavEvent.NavToDocument(document))
  }

  private fun showDocumentInfo(stationDocId: String) {
    val document = findDocument(stationDocId) ?: return
    // Publishes the document's JSON text as the selection; onSearchAction clears it again on
    // Close.
    selectionSource.value = document.json.toString()
    uiState.update { it.copy(docInfoModalData = LibraryDocInfoModalData(stationDocId, document.name ?: "")) }
  }

  private fun showDocumentError(stationDocId: String) {
    val context = appComponents.context
    // Without a loaded vault, no dialog is shown.
    val vault = VaultStorage.loadVault(context) ?: return
    viewModelScope.launch {
      val status = DocumentSyncState.fetchDocumentStatus(stationDocId, vault, context)
      // A null status gives an empty message under the fixed title.
      val message = status?.getMessage() ?: ""
      uiState.update {
        it.copy(
          errorMessage = DialogErrorMessage(
            title = StringValue.StringResource(R.string.station_document_not_available),
            message = StringValue.DynamicString(message),
          )
        )
      }
    }
  }

  private fun toggleSearchBar() {
    // Closing the search bar clears the term.
    uiState.update {
      // Opening keeps the term; closing sets it to "", which reaches searchStations after the
      // debounce and clears the highlights.
      val isSearching = !it.searchUIData.isSearching
      it.copy(searchUIData = it.searchUIData.copy(isSearching = isSearching, searchTerm = if (isSearching) it.searchUIData.searchTerm else ""))
    }
  }

  private fun searchTermUpdated(searchTerm: String) {
    uiState.update { it.copy(searchUIData = it.searchUIData.copy(searchTerm = searchTerm)) }
  }

  private fun showSyncErrorDialog(show: Boolean) {
    val errors = uiState.value.syncInfoUIData.syncResult.errors
    // Hiding the dialog, or asking for it when there are no errors, clears any error message
    // shown.
    if (!show || errors.isNullOrEmpty()) {
      uiState.update { it.copy(errorMessage = null) }
      return
    }
    uiState.update {
      it.copy(
        errorMessage = DialogErrorMessage(
          title = StringValue.StringResource(R.string.sync_error_title),
          message = StringValue.DynamicString(errors.buildErrorText(appComponents.context)),
        )
      )
    }
  }

  private fun sortProvider(sortListType: SortListType): SortType = repository.getSortType(sortListType)

  private suspend fun fetchDocuments(searchTerm: String, sortType: SortType): List<VaultDocument>? =
    searcher.search(searchTerm, sortType)

  private suspend fun requestLoadAllDocuments() {
    // The all list is refreshed from the repository and then enriched with metadata before it is
    // stored.
    val documents = repository.refreshDocuments(appComponents.context, true)
    val allDocuments = documentSource.loadDocumentsWithMetadata(documents)
    uiState.update { it.copy(documentListUIData = it.documentListUIData.copy(allDocuments = allDocuments)) }
  }

  private suspend fun refreshRecentDocumentsStatic() {
    // The recent list comes from loadDocuments rather than refreshDocuments.
    val documents = repository.loadDocuments(appComponents.context)
    val recentDocuments = documentSource.loadDocumentsWithMetadata(documents)
    uiState.update { it.copy(documentListUIData = it.documentListUIData.copy(recentDocuments = recentDocuments)) }
  }

  /**
   * The two loads run one after the other, all documents first.
   */
  private suspend fun reloadDocuments() {
    requestLoadAllDocuments()
    refreshRecentDocumentsStatic()
  }

  // Gives each listed document that has a new download status that status.
  private fun applyStatusToDocumentsStatic(statusMap: Map<String, DocumentStatus>, documents: MutableList<DocumentUiData>) {
    // Replaces items in place; a document with no entry in the map keeps its current status, so
    // the map {"d1" to s} changes only the item with id "d1".
    documents.replaceAll { document ->
      statusMap[document.stationDocumentId]?.let { document.copy(documentStatus = it) } ?: document
    }
  }

  /**
   * Rebuilding the categories is the same as reloading them.
   */
  private suspend fun buildAllCategoryStatic() {
    loadCategoryFiltersStatic()
  }

  private suspend fun loadCategoryFiltersStatic() {
    val categoryUiData = categoriesHelper.loadCategories()
    uiState.update { it.copy(categoryUiData = categoryUiData) }
  }

  // Sets the search hit highlights, keyed by station document id.
  private fun setCategoryStatusesStatic(hitHighlights: Map<String, HitHighlight>) {
    // An empty map removes every highlight.
    uiState.update { it.copy(searchUIData = it.searchUIData.copy(hitHighlights = hitHighlights)) }
  }

  private fun buildResultMapStatic(documents: List<VaultDocument>?, searchTerm: String, isCategoryEnabled: Boolean): Map<String, HitHighlight> {
    val result = mutableMapOf<String, HitHighlight>()
    // A null result gives an empty map, documents without an id are skipped, and if an id appears
    // twice the later highlight wins.
    documents?.forEach { doc ->
      val fields = DocumentFieldBuilder.buildDocumentFields(appComponents, appComponents.context, doc, isCategoryEnabled, false)
      val highlight = searcher.highlight(doc, fields, isCategoryEnabled, searchTerm)
      doc.documentId?.let { result[it] = highlight }
    }
    return result
  }

  // Sets the search results shown while searching.
  private suspend fun updateDocumentTypesStatic(documents: List<VaultDocument>?) {
    // Search results pass through the same metadata step as the other lists.
    val searchDocuments = documentSource.loadDocumentsWithMetadata(documents)
    uiState.update { it.copy(documentListUIData = it.documentListUIData.copy(searchDocuments = searchDocuments)) }
  }

  /**
   * These bound references go into the initial state so that the UI can call the private handlers.
   */
  fun toggleSearchBarRef(): () -> Unit = ::toggleSearchBar
  fun searchTermUpdatedRef(): (String) -> Unit = ::searchTermUpdated
  fun syncErrorDialogRef(): (Boolean) -> Unit = ::showSyncErrorDialog

  inner class StationSetCollector: FlowCollector<Set<Any?>> {
    /**
     * The selected set itself is not used; any change reloads both lists.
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
    /**
     * States whose category list is empty are skipped, so that a downstream first() waits for the
     * loaded categories.
     */
    override suspend fun emit(value: LibraryUiState) {
      val collection = value.categoryUiData.allCategories
      if (collection.isNotEmpty()) {
        downstream.emit(collection)
      }
    }
  }

  /**
   * A cold flow: each collection collects the source again, and over a StateFlow it ends only when
   * the collector stops, as first() does.
   */
  class FilteredCollectionFlow(private val source: Flow<LibraryUiState>): Flow<Collection<Any?>> {
    override suspend fun collect(collector: FlowCollector<Collection<Any?>>) {
      source.collect(NonEmptyCollectionMapper(collector))
    }
  }

  inner class StationsUpdateSuspendLambda {
    suspend operator fun invoke(result: Any?): Any? {
      // The cast expects the download status flow to emit sets of DownloadStatusBroadcastPackage;
      // the returned value is Unit.
      val screenResult = screenResult(result as Set<DownloadStatusBroadcastPackage>)
      return screenResult
    }

    suspend fun screenResult(result: Set<DownloadStatusBroadcastPackage>) {
      // Both lists are copied from the current state so that they can be patched in place.
      val updatedAllDocuments = uiState.value.documentListUIData.allDocuments.toMutableList()
      val updatedRecentDocuments = uiState.value.documentListUIData.recentDocuments.toMutableList()
      // If two packages share a document id, associate keeps the later status.
      val statusMap = result.associate { it.stationDocumentId to it.documentStatus }
      applyStatusToDocumentsStatic(statusMap, updatedAllDocuments)
      applyStatusToDocumentsStatic(statusMap, updatedRecentDocuments)
      uiState.update { it.copy(documentListUIData = it.documentListUIData.copy(allDocuments = updatedAllDocuments, recentDocuments = updatedRecentDocuments)) }
    }
  }

  inner class StateUpdateCollector: FlowCollector<MetadataUpdatedBroadcastPackage> {
    override suspend fun emit(value: MetadataUpdatedBroadcastPackage) {
      onStateChanged()
    }

    suspend fun onStateChanged() {
      // Categories are rebuilt before the lists reload.
      buildAllCategoryStatic()
      requestLoadAllDocuments()
      refreshRecentDocumentsStatic()
    }
  }

  inner class StateValueSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      // The search collector receives only the term taken from each state.
      return (value as LibraryUiState).searchUIData.searchTerm
    }
  }

  inner class SearchQueryCollector: FlowCollector<String> {
    override suspend fun emit(value: String) {
      searchStations(value)
    }

    suspend fun searchStations(searchTerm: String) {
      // An empty term reloads the categories and clears the highlights, without running a search.
      if (searchTerm.length == 0) {
        loadCategoryFiltersStatic()
        setCategoryStatusesStatic(emptyMap())
        return
      }
      // A search is always sorted by the sort type of the all documents list.
      val sortType = sortProvider(SortListType.SORT_LIST_ALL_DOCUMENTS)
      // The search time is measured with the network clock and reported under a fixed event name.
      val startTime = NetworkClock.currentTime()
      val result = fetchDocuments(searchTerm, sortType)
      val endTime = NetworkClock.currentTime()
      trackDeviceTiming("quality:stationmanager - Search Results Time Document Listing", "StationManager.SearchResultsTimeDocumentListing", startTime, endTime)
      // Whether categories are enabled changes which fields are built and highlighted.
      val categoryEnabled = uiState.value.categoryUiData.isEnabled
      val resultMap = buildResultMapStatic(result, searchTerm, categoryEnabled)
      // Highlights are set before the result list, both keyed by the same document ids.
      setCategoryStatusesStatic(resultMap)
      updateDocumentTypesStatic(result)
    }
  }

  inner class BooleanFlagSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      return refreshDocuments(value as Boolean)
    }

    suspend fun refreshDocuments(syncInProgress: Boolean) {
      // The flag is stored first; every value, true or false, then reloads both lists.
      uiState.update { it.copy(syncInfoUIData = it.syncInfoUIData.copy(syncInProgress = syncInProgress)) }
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
      // A null result counts as a response with no updates.
      val syncResponse = result?.syncResponse ?: ParsedSyncResponse.NO_UPDATES
      val errorFlow = syncDataSource.storedErrorsFlow
      // Only the current value of the stored errors is read; a null value means no displayable
      // errors.
      val firstFlowValue = errorFlow.first()
      val displayableErrors = if (firstFlowValue != null) firstFlowValue.toDisplayableErrors() else null
      // Written out in full because the imported SyncResult is the one from app.sync.local.
      val resultData = app.station.state.SyncResult(syncResponse, displayableErrors)
      uiState.update { it.copy(syncInfoUIData = it.syncInfoUIData.copy(syncResult = resultData)) }
    }
  }

  inner class ResultSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      val screenResult = screenResult(value as WarningModeConfig)
      return screenResult
    }

    suspend fun screenResult(result: WarningModeConfig) {
      // Only the banner text is taken from the warning mode settings.
      uiState.update { it.copy(warningModeBarUiData = it.warningModeBarUiData.copy(bannerText = result.bannerText)) }
    }
  }

  inner class OptionSuspendLambda {
    suspend operator fun invoke(value: Any?): Any? {
      val screenResult = screenResult(value as Boolean)
      return screenResult
    }

    suspend fun screenResult(result: Boolean) {
      // The flag only shows or hides the bar; its text comes from ResultSuspendLambda.
      uiState.update { it.copy(warningModeBarUiData = it.warningModeBarUiData.copy(showWarningModeBar = result)) }
    }
  }
}
