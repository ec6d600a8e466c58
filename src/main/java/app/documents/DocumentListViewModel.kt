/*
 * Backs a document list screen: it keeps one immutable state snapshot in uiStateFlow, exposes it
 * as uiState, and sends one-off effects such as the tab-limit alert through a conflated channel.
 * Construction starts the category load and three collectors. These keep the open tabs, the all
 * and recent lists, and the search results in step with cybeLorRepo and the search term. UI events
 * enter through onAction, which routes them to private handlers that each copy and replace part of
 * the state. Open tabs are edited only in state until saveOpenTabs stores them; resetSelection
 * reloads them from cybeLorRepo.getDocuments, so edits made before that are dropped.
 */
package app.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.DocumentFieldBuilder
import app.cache2.VaultDocument
import app.common.StringValue
import app.documents2.DocumentCategoryRepository
import app.documents2.StationDocumentSource
import app.documents3.DocumentsCacheService
import app.search.HitHighlight
import app.search.SearchUIData
import app.search.VaultSearchProvider
import app.sort.SortDialogUiData
import app.sort.SortListType
import app.sort.SortType
import app.station.state.DocumentStatus
import app.ui.components.DialogErrorMessage
import app.ui.support.stateIn
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import galnotro.GalnoTro

class DocumentListViewModel(
    private val appComponents: AppDependencies,
    private val documentsCacheService: DocumentsCacheService,
    private val documentsSearchService: VaultSearchProvider,
    private val cybeLorRepo: DocumentView2,
    private val documentHelper: StationDocumentSource,
    private val categoriesHelper: DocumentCategoryRepository,
) : ViewModel() {

    /**
     * Every change is written by copying the current state inside update, which retries its lambda
     * if another coroutine changed the value in between.
     */
    private val uiStateFlow = MutableStateFlow(CybeLorUiState())
    val uiState = uiStateFlow.stateIn(viewModelScope)

    /**
     * CONFLATED keeps only the newest unsent effect, so while nothing collects actionFlow a later
     * alert replaces an earlier one instead of queueing behind it.
     */
    private val actionChannel = Channel<CybeLorEffect>(Channel.CONFLATED)
    val actionFlow = actionChannel.receiveAsFlow()

    /**
     * The category load runs in its own coroutine, so the collectors started by initialize do not
     * wait for it.
     */
    init {
        viewModelScope.launch { loadCategoryFilters() }
        initialize()
    }

    /**
     * Stores the chosen sort type under the list of the visible tab and records it in the dialog
     * data; dismiss true hides the dialog, false leaves it open.
     */
    private fun updateSortOrder(sortType: SortType, dismiss: Boolean) {
        val state = uiStateFlow.value

        // Page 0 is the all-documents list; any other index, for example 1, maps to the
        // recent-documents list.
        val listType = if (state.currentPageIndex == 0) SortListType.SORT_LIST_ALL_DOCUMENTS else SortListType.SORT_LIST_RECENT_DOCUMENTS

        cybeLorRepo.setSortType(sortType, listType)
        uiStateFlow.update { it.copy(sortDialogUiData = state.sortDialogUiData.copy(showSortDialog = !dismiss, currentSortType = sortType)) }
    }

    /**
     * Maps each document id to the highlight for query. Documents with a null documentId are
     * skipped, a null list gives an empty map, and a later document with a repeated id overwrites
     * the earlier entry.
     */
    private fun buildDocumentMap(
        documents: List<VaultDocument>?,
        query: String,
        isCategoryEnabled: Boolean,
    ): MutableMap<String, HitHighlight> {
        val result = mutableMapOf<String, HitHighlight>()

        documents?.forEach { doc ->
            val stationDocId = doc.documentId
            // The fields are built with the same category setting that the highlight call
            // receives, so both work from the same field set.
            val fields = DocumentFieldBuilder.buildDocumentFields(appComponents, appComponents.context, doc, isCategoryEnabled, false)
            val highlight = documentsSearchService.highlight(doc, fields, isCategoryEnabled, query)

            if (stationDocId != null) result[stationDocId] = highlight
        }
        return result
    }

    private suspend fun loadCategoryFilters() {
        uiStateFlow.update { state ->
            val categoryMetadata = categoriesHelper.loadCategories()
            state.copy(categoryUiData = categoryMetadata)
        }
    }

    /**
     * Each time the station list is emitted, open tabs are pruned to documents that are still
     * present and not REMOVED or FAILED. Each kept tab is replaced by its fresh copy from the
     * list, and tab order is preserved.
     */
    private fun observeDocuments() {
        viewModelScope.launch {
            cybeLorRepo.getStationDocuments().collect { pageList ->
                val docs =
                    pageList
                        .filter { it.documentStatus != DocumentStatus.REMOVED && it.documentStatus != DocumentStatus.FAILED }
                val docMap = docs.associateBy { it.stationDocumentId }
                val updateTabs =
                    uiStateFlow.value.documentListUiData.openTabsDocuments
                        .mapNotNull { docMap[it.stationDocumentId] }
                uiStateFlow.update {
                    it.copy(documentListUiData = it.documentListUiData.copy(openTabsDocuments = updateTabs))
                }
            }
        }
    }

    private fun observeSearchResults() {
        viewModelScope.launch {
            // combine emits only after both flows have emitted once, then again on every emission
            // of either, writing both lists in one update; collect() only keeps that running.
            cybeLorRepo
                .getFilteredDocuments()
                .combine(cybeLorRepo.getRecentDocuments()) { allDocuments, recentDocuments ->
                    uiStateFlow.update { state ->
                        state.copy(
                            documentListUiData =
                                state.documentListUiData.copy(
                                    allDocuments = allDocuments,
                                    recentDocuments = recentDocuments,
                                ),
                        )
                    }
                }.collect()
        }
    }

    /**
     * Works from the term read back from uiState. Equal consecutive terms are dropped, and a term
     * must stay unchanged for 100 ms before it is acted on, so typing "abc" quickly leads to one
     * search instead of three.
     */
    private fun observeSearchQuery() {
        viewModelScope.launch {
            uiState
                .map { it.searchUiData.searchTerm }
                .distinctUntilChanged()
                .debounce(100)
                .collect { query ->
                    if (query.isEmpty()) {
                        // An empty term puts the page list back as search documents and clears all
                        // highlights.
                        applySelectorDocuments()
                        applyMatchedDocuments(emptyMap())
                    } else {
                        // Search uses the all-documents sort setting whichever tab is visible.
                        val type = documentsCacheService.getSortType(SortListType.SORT_LIST_ALL_DOCUMENTS)
                        val results = documentsSearchService.search(query, type)

                        // The category setting is read when the search runs; toggling categories
                        // later does not re-highlight, because only a changed term re-emits here.
                        val isCategoryEnabled = uiState.value.categoryUiData.isEnabled
                        val documentMap = buildDocumentMap(results, query, isCategoryEnabled)

                        applyMatchedDocuments(documentMap)
                        // Search results replace searchDocuments until the term is cleared.
                        setSearchDocuments(results)
                    }
                }
        }
    }

    /**
     * Stores the edited open tabs, then resets the screen from the stored list. The log call
     * compares id sets, so reordering tabs alone does not log, while adding or removing one does.
     */
    private fun saveOpenTabs() {
        val openTabs = uiStateFlow.value.documentListUiData.openTabsDocuments
        val openTabsIds = openTabs.map { it.stationDocumentId }.toSet()
        val storedTabsIds = cybeLorRepo.getDocuments().value.map { it.stationDocumentId }.toSet()

        if (openTabsIds != storedTabsIds) {
            GalnoTro.logAction("quality:stationmanager - Multiple Tabs Opened", "StationManager.MultipleTabsOpened")
        }
        // This is saved before resetSelection, which reloads open tabs from getDocuments.
        cybeLorRepo.setDocuments(openTabs)
        resetSelection()
    }

    /**
     * Routes each screen event to exactly one handler.
     */
    private fun dispatchAction(action: CybeLorEvent) =
        when (action) {
            is CybeLorEvent.SearchForTerm -> updateSearchQuery(action.searchTerm)
            CybeLorEvent.SearchIconClick -> toggleSearch()
            CybeLorEvent.SearchIconCloseClick -> clearSearch()
            is CybeLorEvent.ChangeTabClick -> setCurrentTab(action.selectedIndex)
            is CybeLorEvent.SelectDocument -> selectDocument(action.stationDocId)
            is CybeLorEvent.ResetErrorMessage -> clearErrorMessage()
            is CybeLorEvent.SelectCategory -> addCategoryFilter(action.key, action.toggleOn)
            CybeLorEvent.DismissDialogClick -> resetSelection()
            CybeLorEvent.AddTabsClick -> saveOpenTabs()
            CybeLorEvent.SortIconClick -> showSortDialog()
            is CybeLorEvent.UpdateSortType -> updateSortOrder(action.sortType, action.dismissDialog)
            is CybeLorEvent.ShowCategoryDialog -> showCategoryDialog(action.show)
            is CybeLorEvent.ErrorIconClick -> showDocumentError(action.stationDocId)
        }

    private fun updateSearchQuery(query: String) =
        uiStateFlow.update {
            it.copy(
                searchUiData =
                    it.searchUiData.copy(
                        searchTerm = query,
                    ),
            )
        }

    /**
     * Flips search mode. Turning it on keeps the current term, and turning it off clears the term,
     * which the query collector then treats as empty and uses to restore the full list.
     */
    private fun toggleSearch() {
        val state = uiStateFlow.value
        val isSearching = !state.searchUiData.isSearching
        val query = if (isSearching) state.searchUiData.searchTerm else ""

        uiStateFlow.update {
            it
                .copy(
                    searchUiData =
                        state.searchUiData.copy(
                            isSearching = isSearching,
                            searchTerm = query,
                        ),
                )
        }
    }

    /**
     * Unlike toggleSearch, this always leaves search mode and empties the term.
     */
    private fun clearSearch() =
        uiStateFlow.update {
            it.copy(searchUiData = it.searchUiData.copy(isSearching = false, searchTerm = ""))
        }

    /**
     * Toggles one document in the open tabs. An id that is not open is appended from the current
     * station documents, or ignored if it is not found there; an id that is open is removed.
     */
    private fun selectDocument(stationDocId: String) {
        val current = uiStateFlow.value.documentListUiData
        val updatedList =
            if (current.openTabsDocuments.none { it.stationDocumentId == stationDocId }) {
                val newDoc =
                    cybeLorRepo.getStationDocuments().value.find { it.stationDocumentId == stationDocId }
                        ?: return

                current.openTabsDocuments + newDoc
            } else {
                current.openTabsDocuments.filterNot { it.stationDocumentId == stationDocId }
            }

        // Removing the only open tab would give an empty list, which is ignored here, so at least
        // one tab stays open once any is open.
        if (updatedList.isEmpty()) return

        // Too many tabs: show the alert instead of updating the selection
        if (updatedList.size > 10) {
            // For example, with 10 tabs open, selecting an eleventh gives size 11, so the alert is
            // sent and the state keeps its 10 tabs.
            viewModelScope.launch {
                actionChannel.send(CybeLorEffect.MaximumTabsAlert(false))
            }
            return
        }

        uiStateFlow.update {
            it.copy(documentListUiData = it.documentListUiData.copy(openTabsDocuments = updatedList))
        }
    }

    private fun clearErrorMessage() {
        uiStateFlow.update { it.copy(errorMessage = null) }
    }

    /**
     * Makes the searchable list the current snapshot of station documents, with no search filter
     * applied.
     */
    private fun applySelectorDocuments() =
        uiStateFlow.update { state ->
            val searchDocuments = cybeLorRepo.getStationDocuments().value
            state.copy(documentListUiData = state.documentListUiData.copy(searchDocuments = searchDocuments))
        }

    private fun addCategoryFilter(
        key: String,
        toggleOn: Boolean,
    ) {
        // toggleCategory derives the new key set from this snapshot, and the allCategories saved
        // below come from the same snapshot.
        val currentState = uiStateFlow.value
        val updatedKeys = categoriesHelper.toggleCategory(key, toggleOn, currentState.categoryUiData)

        uiStateFlow.update { state ->
            state.copy(categoryUiData = currentState.categoryUiData.copy(selectedCategoryKeys = updatedKeys))
        }

        // Filters are saved before reloadDocuments so the reload works from the saved selection.
        viewModelScope.launch {
            categoriesHelper.saveFilteredDocuments(
                currentState.categoryUiData.allCategories,
                updatedKeys,
            )

            cybeLorRepo.reloadDocuments()
        }
    }

    private fun setCurrentTab(index: Int) =
        uiStateFlow.update {
            it.copy(currentPageIndex = index)
        }

    /**
     * Called once from init. Each observer launches its own coroutine in viewModelScope, so it
     * runs until the view model is cleared.
     */
    private fun initialize() {
        observeDocuments()
        observeSearchResults()
        observeSearchQuery()
    }

    /**
     * Shows the unavailable-document dialog with the document's status message. If no vault loads,
     * nothing is shown; a null status gives an empty message. The dialog stays until a
     * ResetErrorMessage event clears errorMessage.
     */
    private fun showDocumentError(stationDocId: String) {
        val context = appComponents.context
        val vault = VaultStorage.loadVault(context) ?: return

        viewModelScope.launch {
            val status = DocumentSyncState.fetchDocumentStatus(stationDocId, vault, context)
            val message = status?.getMessage() ?: ""

            uiStateFlow.update { state ->
                state.copy(
                    errorMessage =
                        DialogErrorMessage(
                            title = StringValue.StringResource(R.string.station_document_not_available),
                            message = StringValue.DynamicString(message),
                        ),
                )
            }
        }
    }

    private fun showCategoryDialog(show: Boolean) =
        uiStateFlow.update {
            it.copy(isShowingCategoryDialog = show)
        }

    /**
     * Replaces the dialog data with a new one built from the stored sort type of the visible tab's
     * list, instead of keeping earlier dialog fields.
     */
    private fun showSortDialog() {
        val listType =
            if (uiStateFlow.value.currentPageIndex == 0) {
                SortListType.SORT_LIST_ALL_DOCUMENTS
            } else {
                SortListType.SORT_LIST_RECENT_DOCUMENTS
            }

        val type = documentsCacheService.getSortType(listType)
        // The last viewed time is offered only on the recent-documents tab.
        val showLastViewedTime = listType == SortListType.SORT_LIST_RECENT_DOCUMENTS
        // The effective date is offered only when its field is queryable.
        val showEffectiveDate = documentHelper.isEffectiveDateQueryable()

        uiStateFlow.update { it.copy(sortDialogUiData = SortDialogUiData(true, showLastViewedTime, type, showEffectiveDate)) }
    }

    private fun applyMatchedDocuments(documentMap: Map<String, HitHighlight>) {
        uiStateFlow.update { it.copy(searchUiData = it.searchUiData.copy(hitHighlights = documentMap)) }
    }

    /**
     * Suspends while documentHelper builds UI models for the results, then stores them as the
     * searchable list; a null result list is passed on as is.
     */
    private suspend fun setSearchDocuments(results: List<VaultDocument>?) {
        val documentUiModels = documentHelper.loadDocumentsWithMetadata(results)

        uiStateFlow.update { state ->
            state.copy(
                documentListUiData = state.documentListUiData.copy(searchDocuments = documentUiModels),
            )
        }
    }

    /**
     * Only CybeLorEvent and MultiTabsIconClick change state; any other ViewerEvent is ignored.
     */
    fun onAction(action: ViewerEvent) {
        when (action) {
            is CybeLorEvent -> dispatchAction(action)
            is MultiTabsIconClick -> resetSelection()
            else -> {}
        }
    }

    /**
     * This drops unsaved tab changes. Open tabs go back to getDocuments, the page returns to
     * index 0 and search is reset.
     */
    fun resetSelection() {
        // Search is replaced by a fresh SearchUIData. The query collector then sees the new term
        // and, if it is empty, restores the full list and clears the highlights.
        val openTabDocs = cybeLorRepo.getDocuments().value
        uiStateFlow.update { state ->
            state.copy(
                currentPageIndex = 0,
                searchUiData = SearchUIData(),
                documentListUiData = state.documentListUiData.copy(openTabsDocuments = openTabDocs),
            )
        }
    }
}
