/*
 * Drives a tabbed document viewer whose open tabs mirror the document list held by cybeLorRepo.
 * All screen state lives in one DocumentUiState flow, and the screen reads it through stateFlow.
 * UI events enter through dispatch and dispatchDocViewerAction; each handler returns the next
 * state, and the dispatcher writes it back. One-off effects such as scrolling, alerts and search
 * moves go out on three channels. Once the repo's initial load finishes, observers reconcile the
 * tabs with station document changes and react to warning mode. Every selection change passes
 * through publishDocumentId, which looks the document up in the cache and writes its JSON to the
 * shared vaultObjectStrFlow.
 */
package app.documents

import app.station.state.DocumentStatus
import app.station.state.WarningModeManager
import app.documents3.LibraryViewModel
import app.cache2.VaultDocument
import app.documents3.DocumentsCacheService
import app.network.NetworkClock
import app.attrs.EventAttributes
import app.ui.components.DialogErrorMessage
import app.common.StringValue
import app.document.DocumentUiData
import app.support2.searchStringProperties
import app.util.toDocumentUiData
import app.support2.trackDeviceTiming
import norberex.NorbeRexData
import galnotro.GalnoTro
import components.documentinfo.model.DocInfoAction
import app.ui.support.stateIn
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.os.Bundle
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Date

/**
 * vaultObjectStrFlow is received from outside rather than created here, so the JSON written by
 * publishDocumentId is seen by every other holder of that same flow.
 */
class StationManagerViewModel(
	private val appComps: AppDependencies,
	private val documentsCacheService: DocumentsCacheService,
	private val cybeLorRepo: DocumentView2,
	private val warningModeManager: WarningModeManager,
	initialDocArgs: DocumentScreenArgs?,
	private val vaultObjectStrFlow: MutableStateFlow<String?>
) : ViewModel() {
	/**
	 * A rendezvous channel: each send suspends until a collector takes the item, so every send
	 * runs in its own launched coroutine and never blocks a handler.
	 */
	private val searchEvents = Channel<SearchAction>()
	/**
	 * Conflated: only the newest undelivered effect is kept, so a ScrollToTab still waiting when
	 * an alert is sent is replaced by that alert.
	 */
	private val documentEvents = Channel<CybeLorEffect>(Channel.CONFLATED)
	private val playbackEvents = Channel<PlaybackAction>(Channel.CONFLATED)
	/**
	 * uiState is the only writable copy of the screen state; every handler reads from it and
	 * writes to it.
	 */
	private val uiState: MutableStateFlow<DocumentUiState>
	val stateFlow: StateFlow<DocumentUiState>
	/**
	 * receiveAsFlow hands each channel element to just one collector, so each effect is consumed
	 * once.
	 */
	val documentEventsFlow = documentEvents.receiveAsFlow()
	val searchEventsFlow = searchEvents.receiveAsFlow()
	val playbackEventsFlow = playbackEvents.receiveAsFlow()
	/**
	 * Start time for search timing; it is set at construction and by runPdfSearch, read and
	 * cleared by logSearchResultsTime.
	 */
	private var lastSearchTime: Date?
	private var pendingDocumentId: String? = null

	init {
		// An empty repo means the selector has not loaded yet, so the screen starts with one
		// placeholder tab.
		val items = cybeLorRepo.documents.value
		val showLoading = items.isEmpty()
		val (initialSelection, initialScreenArgs) = resolveInitialDocument(
			showLoading,
			initialDocArgs,
			items
		)
		// While loading there is only the placeholder tab, so the index is forced to 0 whatever
		// the repo holds.
		val index = if (showLoading) 0 else cybeLorRepo.selectedIndex
		// storeAsSelectedIndex inside this expression also writes the index into the repo, so repo
		// and state agree from the start.
		uiState = MutableStateFlow(
			DocumentUiState(
				appBarState = DocumentAppBarUiState(currentDocument = initialSelection),
				viewerState = DocumentViewerUiState(arguments = initialScreenArgs),
				tabsState = DocumentTabsUiState(
					selectedIndex = index.storeAsSelectedIndex(),
					tabs = if (showLoading) {
						// The placeholder is the document from the screen args, or an empty
						// DocumentUiData when the args have no vault object.
						listOf(DocumentTabUiData.fromDocument(initialSelection))
					} else {
						items.toDocumentItems()
					}
				)
			)
		)
		// uiState must be assigned before the calls below, because the initial-load callback
		// updates it.
		stateFlow = uiState.stateIn(viewModelScope)
		scrollToTab(index)
		// The loading flag and placeholder are passed along so the placeholder can be added to the
		// repo once loading finishes.
		scheduleInitialLoad(showLoading, initialSelection)
		lastSearchTime = NetworkClock.currentTime()
	}

	fun getCybeLorRepo(): DocumentView2 = cybeLorRepo

	fun getVaultObjectStr(): MutableStateFlow<String?> = vaultObjectStrFlow

	fun getWarningModeManager(): WarningModeManager = warningModeManager

	/**
	 * Fire-and-forget: the scroll is delivered asynchronously and may be replaced by a later
	 * effect on the conflated channel.
	 */
	private fun scrollToTab(index: Int) {
		viewModelScope.launch {
			documentEvents.send(CybeLorEffect.ScrollToTab(index))
		}
	}

	private fun scheduleInitialLoad(
		loading: Boolean,
		selection: DocumentUiData
	) {
		// Runs once the selector has loaded its documents
		cybeLorRepo.launchInitialLoad(viewModelScope) {
			// Only the placeholder path adds a document, so after loading the repo holds the same
			// single entry as the tab list.
			if (loading) {
				cybeLorRepo.addDocument(selection)
			}
			// onNorbeRex does nothing until this flag is set.
			uiState.update {
				it.copy(isDocSelectorInitialized = true)
			}
			// The three observers start only inside this callback. Each launches its own coroutine
			// that keeps collecting for the life of viewModelScope.
			observeWarningMode()
			observeDocumentList()
			observeSelectionChanges()
		}
	}

	/**
	 * While loading, the document comes from the args and the args pass through unchanged.
	 * Otherwise it is the repo's selected item, or an empty DocumentUiData when the index is out
	 * of range, and its args are rebuilt from the cache.
	 */
	private fun resolveInitialDocument(
		loading: Boolean,
		args: DocumentScreenArgs?,
		items: List<DocumentUiData>
	): Pair<DocumentUiData, DocumentScreenArgs?> = if (loading) {
		val resolved = args?.vaultObject?.toDocumentUiData() ?: DocumentUiData()
		resolved to args
	} else {
		val selection = items.getOrNull(cybeLorRepo.selectedIndex) ?: DocumentUiData()
		selection to buildScreenArgs(selection)
	}

	private fun observeDocumentList() {
		viewModelScope.launch {
			// Every emission of the station document list runs a full reconciliation of the tabs.
			cybeLorRepo.stationDocuments.collect { docs ->
				syncDocuments(docs)
			}
		}
	}

	private fun observeSelectionChanges() {
		viewModelScope.launch {
			// A selection change carries no list, so the sync reuses the station list's current
			// value.
			cybeLorRepo.selection.collect {
				syncDocuments(cybeLorRepo.stationDocuments.value)
			}
		}
	}

	private fun observeWarningMode() {
		viewModelScope.launch {
			// Entering warning mode leaves full screen
			warningModeManager.warningModeFlagState()
				.onEach { enabled ->
					if (!enabled) {
						// Disabling warning mode leaves the state alone; only enabling it pauses
						// playback and clears full screen.
						return@onEach
					}
					// Playback is paused before full screen is cleared.
					playbackEvents.send(PlaybackAction.PauseVideo.instance)
					uiState.update {
						it.copy(appBarCompatState = it.appBarCompatState.copy(isFullScreen = false))
					}
				}
				.stateIn(viewModelScope)
				.collect()
		}
	}

	/**
	 * Handlers that use uiState.update return uiState.value, so the final assignment rewrites the
	 * same state. Handlers that build state.copy from a snapshot return a new state that the
	 * assignment installs. Unmatched events keep the current state.
	 */
	fun dispatch(action: ViewerEvent) {
		val r1 = when (action) {
			is BackIconClick -> onBackPressed()
			is NavBackCancel -> resetDialogs()
			is MultiTabsIconClick -> onMultipleTabsOpened()
			is OpenRecentsFlyout -> openRecentsFlyout()
			is RecentDocumentClicked -> selectRecentDocument(action.documentId)
			is DocumentInfoIconClick -> openDocInfo()
			is ThumbnailIconClick -> toggleThumbnailView()
			is SearchIconClick -> openPdfSearch()
			is SearchQueryChanged -> setSearchText(action.text)
			is SearchArrowClick -> moveSearchResult(action.upArrow)
			is TabSelected -> openDocumentAt(action.index)
			is TabClosed -> closeTab(action.index)
			CybeLorEvent.AddTabsClick -> onMultipleTabsDone()
			CybeLorEvent.DismissDialogClick -> dismissMultipleTabs()
			is ViewerEvent.EnableSearchAndThumbnail -> onIndexingCompleted()
			is ViewerEvent.DisableSearchAndThumbnail -> onIndexingStarted()
			is ViewerEvent.SetThumbnailView -> setThumbnailView(action.visible)
			is ViewerEvent.StartSearch -> runPdfSearch()
			is ViewerEvent.FinishSearch -> logSearchResultsTime()
			is ViewerEvent.ToggleFullscreen -> toggleFullScreen()
			is ViewerEvent.ResetErrorMessage -> dismissErrorMessage()
			else -> uiState.value
		}
		uiState.value = r1
	}

	/**
	 * Same pattern as dispatch, for actions coming from the document info panel.
	 */
	fun dispatchDocViewerAction(action: DocInfoAction) {
		val r1 = when (action) {
			DocInfoAction.Close -> closeDocInfo()
			is DocInfoAction.OpenDocument -> openDocumentFromViewer(action.documentId)
			else -> uiState.value
		}
		uiState.value = r1
	}

	private fun List<DocumentUiData>.toDocumentItems() = map { DocumentTabUiData.fromDocument(it) }

	// Reconciles the open tabs with the station's current documents
	private suspend fun syncDocuments(documents: List<DocumentUiData>) {
		// Example: tabs [A,B,C] with B selected at 1, and B becomes REMOVED. The matched tabs are
		// [A,C]; B is missing, so the index is clamped to 1 (C) with selectionRemoved true; sizes
		// 3 and 2 differ, so a notice names B.
		val tabState = uiState.value.tabsState
		val currentTabs = tabState.tabs
		// Removed and failed documents count as gone, so their tabs are dropped.
		val validDocs = documents.filter { 
			it.documentStatus != DocumentStatus.REMOVED && it.documentStatus != DocumentStatus.FAILED 
		}
		val docsById = validDocs.associateBy { it.stationDocumentId }
		// The result keeps the current tab order. Station documents that have no tab are not added
		// here.
		val matchedDocs = currentTabs.mapNotNull { tab -> docsById[tab.stationDocId] }
		val tabItems = matchedDocs.toDocumentItems()
		// When no tab survives, the warning effect is sent and the state is left untouched.
		if (maybeShowWarning(tabItems, currentTabs)) return
		val (newIndex, selectionRemoved) = computeNewIndex(tabState.selectedIndex, currentTabs, tabItems)
		val newTabId = tabItems[newIndex].stationDocId
		// The lookup always succeeds, because every tab item was built from a document in
		// docsById.
		val targetSelection = docsById[newTabId] ?: return
		// This publishes even when the selected document did not change.
		publishDocumentId(newTabId)
		updateAfterDocsChanged(
			selectionRemoved,
			targetSelection,
			newIndex,
			tabItems,
			getInUseRemovalNotice(tabItems, currentTabs)
		)
	}

	// The flag is true when the selected tab is no longer present
	private fun computeNewIndex(
		selectedIndex: Int,
		tabs: List<DocumentTabUiData>,
		tabItems: List<DocumentTabUiData>
	): Pair<Int, Boolean> {
		// The id is read from the old tab list, because the selected index refers to that list.
		val selectedId = tabs[selectedIndex].stationDocId
		val tabIds = tabItems.map { it.stationDocId }
		val newIndex = tabIds.indexOf(selectedId)
		return if (newIndex != -1) {
			newIndex to false
		} else {
			// Example: index 3 with 2 surviving tabs gives 1. The max(0, …) keeps an empty list
			// from producing -1.
			val selected = selectedIndex.coerceAtMost(tabItems.size - 1)
			kotlin.math.max(0, selected) to true
		}
	}

	/**
	 * Each lookup asks the cache service for a refreshed list; a null list or an unknown id gives
	 * null.
	 */
	private suspend fun findDocument(id: String): VaultDocument? {
		val docs = documentsCacheService.refreshDocuments(appComps.context, false)
		return docs?.firstOrNull { it.documentId == id }
	}

	/**
	 * Used when the document is already open: only the selection, app bar and viewer change, and
	 * the tab list stays as it is.
	 */
	private fun selectDocumentAt(
		state: DocumentUiState,
		index: Int,
		document: DocumentUiData,
		screenArgs: DocumentScreenArgs?
	): DocumentUiState {
		scrollToTab(index)
		publishDocumentId(document.stationDocumentId)
		return state.copy(
			appBarState = DocumentAppBarUiState(currentDocument = document),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = state.tabsState.copy(selectedIndex = index.storeAsSelectedIndex())
		)
	}

	/**
	 * By default the screen args are built from the cache; onNorbeRex passes its own args so that
	 * position and event are kept.
	 */
	private fun selectOrAddDocument(
		state: DocumentUiState,
		document: DocumentUiData,
		fromQueue: Boolean,
		screenArgs: DocumentScreenArgs? = buildScreenArgs(document)
	): DocumentUiState {
		// The existing position comes from the repo, not from the tab list.
		val selectedIndex = cybeLorRepo.indexOf(document.stationDocumentId)
		return if (selectedIndex != -1) {
			selectDocumentAt(state, selectedIndex, document, screenArgs)
		} else {
			// At most ten documents can be open at once
			if (state.tabsState.tabs.size == 10) {
				viewModelScope.launch {
					documentEvents.send(CybeLorEffect.MaximumTabsAlert(fromQueue))
				}
				state
			} else {
				applySelectedDocument(state, document, screenArgs)
			}
		}
	}

	/**
	 * The repo gets the document first; then the tab is appended and selected. Example: three tabs
	 * means the new tab lands at index 3.
	 */
	private fun applySelectedDocument(
		state: DocumentUiState,
		document: DocumentUiData,
		screenArgs: DocumentScreenArgs?
	): DocumentUiState {
		cybeLorRepo.addDocument(document)
		val tabList = state.tabsState.tabs + DocumentTabUiData.fromDocument(document)
		scrollToTab(tabList.lastIndex)
		publishDocumentId(document.stationDocumentId)
		return state.copy(
			appBarState = DocumentAppBarUiState(currentDocument = document),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = state.tabsState.copy(
				selectedIndex = tabList.lastIndex.storeAsSelectedIndex(),
				tabs = tabList
			)
		)
	}

	private fun toggleThumbnailView(): DocumentUiState {
		val newValue = !uiState.value.appBarState.isThumbnailView
		uiState.update { it.copy(appBarState = it.appBarState.copy(isThumbnailView = newValue)) }
		return uiState.value
	}

	/**
	 * Closing skips both the analytics and the indexing check. Opening while indexing is still
	 * running only shows an alert and keeps search closed.
	 */
	private fun openPdfSearch(): DocumentUiState {
		val state = uiState.value
		val currentSearchOpen = state.appBarState.isSearchOpen
		val isSearchOpen = !currentSearchOpen
		if (isSearchOpen) {
			if (!uiState.value.appBarCompatState.isSearchAndThumbnailEnabled) {
				GalnoTro.logAction(
					"quality:stationmanager - Android PDF Search Opened",
					"StationManager.Android.PDFSearchOpened",
					mapOf("IndexingInProgress" to "Yes")
				)
				viewModelScope.launch {
					documentEvents.send(CybeLorEffect.IndexingInProgressAlert)
				}
				return state
			}
			GalnoTro.logAction(
				"quality:stationmanager - Android PDF Search Opened",
				"StationManager.Android.PDFSearchOpened",
				mapOf("IndexingInProgress" to "No")
			)
		}
		// The results are cleared on both open and close.
		viewModelScope.launch {
			searchEvents.send(SearchAction.ClearSearchResults.instance)
		}
		// Both opening and closing clear the search terms. Every compat field except
		// isSearchAndThumbnailEnabled goes back to its default.
		return state.copy(
			appBarState = state.appBarState.copy(
				isSearchOpen = isSearchOpen,
				searchTerms = ""
			),
			appBarCompatState = DocumentAppBarCompatUiState(
				isSearchAndThumbnailEnabled = state.appBarCompatState.isSearchAndThumbnailEnabled
			)
		)
	}

	/**
	 * showBlankCountText stays true while the user types; runPdfSearch turns it off when a search
	 * starts.
	 */
	private fun setSearchText(text: String): DocumentUiState =
		uiState.update {
			it.copy(
				appBarState = it.appBarState.copy(searchTerms = text),
				appBarCompatState = it.appBarCompatState.copy(showBlankCountText = true)
			)
		}.let { uiState.value }

	private fun runPdfSearch(): DocumentUiState {
		// The start time is reset only on a submit that starts a search.
		val state = uiState.value
		val terms = state.appBarState.searchTerms
		// Empty terms do nothing: no timing, no logging.
		if (terms.isEmpty()) {
			return state
		}
		// While a search is in flight, a second submit is ignored, so the start time is not
		// overwritten.
		if (state.appBarCompatState.isSearching) {
			return state
		}
		lastSearchTime = NetworkClock.currentTime()
		uiState.update {
			it.copy(
				appBarCompatState = it.appBarCompatState.copy(
					isSearching = true,
					showBlankCountText = false
				)
			)
		}
		GalnoTro.logAction(
			"quality:stationmanager - Android PDF Search Run",
			"StationManager.Android.PDFSearchRun",
			terms.searchStringProperties()
		)
		return uiState.value
	}

	/**
	 * Only an effect is sent; the state is returned unchanged.
	 */
	private fun moveSearchResult(up: Boolean): DocumentUiState {
		viewModelScope.launch {
			searchEvents.send(if (up) {
				SearchAction.SearchUp.instance
			} else {
				SearchAction.SearchDown.instance
			})
		}
		return uiState.value
	}

	private fun toggleFullScreen(): DocumentUiState {
		val isFullscreen = !uiState.value.appBarCompatState.isFullScreen
		uiState.update {
			it.copy(
				appBarCompatState = it.appBarCompatState.copy(isFullScreen = isFullscreen)
			)
		}
		return uiState.value
	}

	private fun logSearchResultsTime(): DocumentUiState {
		// Only a search that is in flight is timed; after a finish, isSearching is false, so a
		// repeated finish returns here.
		if (!uiState.value.appBarCompatState.isSearching) {
			return uiState.value
		}
		lastSearchTime?.let { startTime ->
			trackDeviceTiming(
				"quality:stationmanager - Search Results Time Document Text",
				"StationManager.SearchResultsTimeDocumentText",
				startTime,
				NetworkClock.currentTime()
			)
		}
		lastSearchTime = null
		uiState.update {
			it.copy(appBarCompatState = it.appBarCompatState.copy(isSearching = false))
		}
		return uiState.value
	}

	/**
	 * This flag gates openPdfSearch: while it is false, opening search only shows the indexing
	 * alert.
	 */
	private fun onIndexingStarted(): DocumentUiState {
		uiState.update {
			it.copy(appBarCompatState = it.appBarCompatState.copy(isSearchAndThumbnailEnabled = false))
		}
		return uiState.value
	}

	private fun onIndexingCompleted(): DocumentUiState {
		uiState.update {
			it.copy(appBarCompatState = it.appBarCompatState.copy(isSearchAndThumbnailEnabled = true))
		}
		return uiState.value
	}

	/**
	 * Called directly rather than through dispatch; it stores the search result position, such as
	 * 3 of 12.
	 */
	fun setPageInfo(num: Int, total: Int) {
		uiState.update {
			it.copy(appBarCompatState = it.appBarCompatState.copy(
				searchResultNumber = num,
				searchTotalCount = total
			))
		}
	}

	/**
	 * This only asks the repo to reload; the state is returned as it is.
	 */
	private fun openRecentsFlyout(): DocumentUiState {
		cybeLorRepo.reloadDocuments()
		GalnoTro.logAction(
			"quality:stationmanager - Recents Flyout Opened",
			"StationManager.RecentsFlyoutOpened"
		)
		return uiState.value
	}

	/**
	 * The document replaces the current tab in place instead of adding a new one, so the selected
	 * index stays the same. Example: selected tab 2 becomes the recent document at tab 2.
	 */
	private fun selectRecentDocument(id: String): DocumentUiState {
		val state = uiState.value
		// An empty cache or an unknown id leaves the state unchanged, and nothing is logged.
		val docs = documentsCacheService.documents.value ?: return state
		val recentDoc = docs.firstOrNull { it.documentId == id } ?: return state
		val selection = recentDoc.toDocumentUiData(null, null)
		val selectedIndex = state.tabsState.selectedIndex
		cybeLorRepo.replaceAt(selection, selectedIndex)
		val screenArgs = buildScreenArgs(selection)
		val updatedTabs = state.tabsState.tabs.toMutableList()
		updatedTabs[selectedIndex] = DocumentTabUiData.fromDocument(selection)
		viewModelScope.launch {
			documentEvents.send(CybeLorEffect.CloseRecentsPopup)
		}
		GalnoTro.logAction(
			"quality:stationmanager - Recents Flyout Doc Opened",
			"StationManager.RecentsFlyoutDocOpened"
		)
		publishDocumentId(selection.stationDocumentId)
		return uiState.value.copy(
			appBarState = DocumentAppBarUiState(currentDocument = selection),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = state.tabsState.copy(tabs = updatedTabs)
		)
	}

	// Stores the index as the selector's selected index and returns it
	private fun Int.storeAsSelectedIndex(): Int {
		cybeLorRepo.select(this)
		return this
	}

	/**
	 * This reloads the repo and clears snackbars before the multi-tab panel is shown.
	 */
	private fun onMultipleTabsOpened(): DocumentUiState {
		GalnoTro.logAction(
			"quality:stationmanager - Multiple Tabs Opened",
			"StationManager.MultipleTabsOpened"
		)
		cybeLorRepo.reloadDocuments()
		viewModelScope.launch {
			documentEvents.send(CybeLorEffect.DismissAllSnackbars)
		}
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isShowingMultiTabs = true))
		}
		return uiState.value
	}

	private fun onMultipleTabsDone(): DocumentUiState {
		val state = uiState.value
		val docs = cybeLorRepo.documents.value
		val docIds = docs.map { it.stationDocumentId }
		val tabIds = state.tabsState.tabs.map { it.stationDocId }
		// The comparison covers both order and content. Example: tabs [A,B] against repo [A,B,C]
		// differ, so the state is rebuilt from the repo and C at index 2 is selected.
		return if (tabIds == docIds) {
			state.copy(appBarState = state.appBarState.copy(isShowingMultiTabs = false))
		} else {
			selectLastDocument(state, docs)
		}
	}

	private fun selectLastDocument(
		state: DocumentUiState,
		docs: List<DocumentUiData>
	): DocumentUiState {
		// An empty repo leaves the state unchanged.
		val selection = docs.lastOrNull() ?: return state
		val screenArgs = buildScreenArgs(selection)
		publishDocumentId(selection.stationDocumentId)
		scrollToTab(docs.lastIndex)
		return state.copy(
			appBarState = DocumentAppBarUiState(currentDocument = selection),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = DocumentTabsUiState(
				selectedIndex = docs.lastIndex.storeAsSelectedIndex(),
				tabs = docs.toDocumentItems()
			)
		)
	}

	private fun dismissMultipleTabs(): DocumentUiState {
		val state = uiState.value
		return state.copy(appBarState = state.appBarState.copy(isShowingMultiTabs = false))
	}

	private fun closeTab(index: Int): DocumentUiState {
		val state = uiState.value
		// The last remaining tab cannot be closed.
		if (state.tabsState.tabs.size <= 1) return state
		cybeLorRepo.closeDocumentAt(index)
		val items = cybeLorRepo.documents.value
		// Example: closing index 2 of 3 leaves 2 items, so index 1 is selected; closing index 0
		// selects the document that was second.
		val selectedIndex = index.coerceAtMost(items.size - 1).coerceAtLeast(0)
		val selection = items[selectedIndex]
		val screenArgs = buildScreenArgs(selection)
		publishDocumentId(selection.stationDocumentId)
		return state.copy(
			appBarState = DocumentAppBarUiState(currentDocument = selection),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = state.tabsState.copy(
				selectedIndex = selectedIndex.storeAsSelectedIndex(),
				tabs = items.toDocumentItems()
			)
		)
	}

	private fun openDocumentAt(index: Int): DocumentUiState {
		val state = uiState.value
		// An index the repo cannot resolve leaves the state unchanged.
		val selection = cybeLorRepo.getDocumentAt(index) ?: return state
		val screenArgs = buildScreenArgs(selection)
		publishDocumentId(selection.stationDocumentId)
		return state.copy(
			appBarState = DocumentAppBarUiState(currentDocument = selection),
			viewerState = DocumentViewerUiState(arguments = screenArgs),
			tabsState = state.tabsState.copy(selectedIndex = index.storeAsSelectedIndex())
		)
	}

	private fun onBackPressed(): DocumentUiState {
		val state = uiState.value
		// With one tab, back leaves the screen directly; with more, a confirmation alert is shown,
		// and NavBackCancel clears it.
		if (state.tabsState.tabs.size == 1) {
			viewModelScope.launch {
				documentEvents.send(CybeLorEffect.NavBack)
			}
			return state
		}
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isShowingNavBackAlert = true))
		}
		return uiState.value
	}

	private fun resetDialogs(): DocumentUiState {
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isShowingNavBackAlert = false))
		}
		return uiState.value
	}

	private fun closeDocInfo(): DocumentUiState {
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isShowingDocumentInfo = false))
		}
		return uiState.value
	}

	private fun openDocInfo(): DocumentUiState {
		GalnoTro.logAction(
			"quality:stationmanager - Doc Viewer Doc Info Opened",
			"StationManager.DocViewerDocInfoOpened"
		)
		viewModelScope.launch {
			documentEvents.send(CybeLorEffect.DismissAllSnackbars)
		}
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isShowingDocumentInfo = true))
		}
		return uiState.value
	}

	private fun openDocumentFromViewer(id: String): DocumentUiState {
		val state = uiState.value
		val docs = documentsCacheService.documents.value ?: return state
		val linked = docs.firstOrNull { it.documentId == id } ?: return state
		val selection = linked.toDocumentUiData(null, null)
		// Passes fromQueue as false, so a tab-limit alert reports the viewer as the source.
		return selectOrAddDocument(state, selection, false)
	}

	private fun dismissErrorMessage(): DocumentUiState {
		uiState.update {
			it.copy(errorMessage = null)
		}
		return uiState.value
	}

	private fun setThumbnailView(isShown: Boolean): DocumentUiState {
		uiState.update {
			it.copy(appBarState = it.appBarState.copy(isThumbnailView = isShown))
		}
		return uiState.value
	}

	private fun publishDocumentId(documentId: String) {
		// Last request wins: the id is recorded before the suspending lookup, and a lookup that
		// finishes after a newer publish is dropped. An id not found in the cache leaves the flow
		// unchanged.
		pendingDocumentId = documentId
		viewModelScope.launch {
			val document = findDocument(documentId) ?: return@launch
			if (pendingDocumentId != documentId) return@launch
			vaultObjectStrFlow.value = document.json.toString()
		}
	}

	fun onNorbeRex(data: NorbeRexData) {
		val state = uiState.value
		// Incoming data is ignored until the initial load has set this flag.
		if (!state.isDocSelectorInitialized) {
			return
		}
		val document = data.vaultObject.toDocumentUiData()
		// The position and the embedded-link event travel into the viewer args instead of the
		// defaults.
		val screenArgs = buildScreenArgs(
			document,
			data.documentPosition,
			EventAttributes.EMBEDDED_LINK
		)
		uiState.update { selectOrAddDocument(state, document, true, screenArgs) }
	}

	private fun buildScreenArgs(
		document: DocumentUiData,
		documentPosition: String = "0",
		event: EventAttributes = EventAttributes.UNSPECIFIED
	): DocumentScreenArgs? {
		// Returns null when the cache is empty or does not hold the document; the viewer state
		// then carries no arguments. The default position is "0".
		val docs = documentsCacheService.documents.value ?: return null
		val linkedDoc = docs.firstOrNull { it.documentId == document.stationDocumentId } ?: return null
		return if (document.isVideo) {
			buildVideoArguments(linkedDoc, documentPosition, event)
		} else {
			buildPdfArguments(linkedDoc, documentPosition, event)
		}
	}

	/**
	 * Video and PDF arguments share the same fields; both include the string form of the vault
	 * loaded from storage at call time.
	 */
	private fun buildVideoArguments(
		doc: VaultDocument,
		position: String,
		event: EventAttributes
	) = DocumentVideoArguments(
		doc,
		VaultStorage.loadVault(appComps.context).toString(),
		position,
		event.toString()
	)

	private fun buildPdfArguments(
		doc: VaultDocument,
		position: String,
		event: EventAttributes
	) = DocumentPdfArguments(
		doc,
		VaultStorage.loadVault(appComps.context).toString(),
		position,
		event.toString()
	)

	private suspend fun maybeShowWarning(
		docs: List<DocumentTabUiData>,
		tabs: List<DocumentTabUiData>
	): Boolean {
		// One tab gone: a single-document effect that says whether it was a video. Several tabs
		// gone: a plural effect naming every tab. Either way true stops the sync with the state
		// unchanged.
		if (docs.isEmpty() && tabs.size == 1) {
			val isVideo = uiState.value.appBarState.currentDocument.isVideo
			documentEvents.send(CybeLorEffect.DocumentNoLongerAvailable(isVideo))
			return true
		}
		if (docs.isEmpty() && tabs.size > 1) {
			val removedNames = tabs.joinToString(", ") { it.title }
			documentEvents.send(CybeLorEffect.DocumentsNoLongerAvailable(removedNames))
			return true
		}
		return false
	}

	/**
	 * selectionRemoved means the selected tab's document was removed. The viewer is then rebuilt for the
	 * new selection and the compat state (search, full screen, page info) goes back to its
	 * defaults. Otherwise only the app bar's document is refreshed and the viewer args are kept.
	 * An existing error message is kept unless there is a new notice.
	 */
	private fun updateAfterDocsChanged(
		selectionRemoved: Boolean,
		targetSelection: DocumentUiData,
		newIndex: Int,
		tabItems: List<DocumentTabUiData>,
		removalNotice: DialogErrorMessage?
	) {
		// storeAsSelectedIndex runs inside the update lambda, so the repo's selection is written
		// while the new state is built.
		uiState.update { currentState ->
			if (selectionRemoved) {
				currentState.copy(
					appBarState = DocumentAppBarUiState(currentDocument = targetSelection),
					viewerState = DocumentViewerUiState(
						arguments = buildScreenArgs(targetSelection)
					),
					tabsState = currentState.tabsState.copy(
						selectedIndex = newIndex.storeAsSelectedIndex(),
						tabs = tabItems
					),
					appBarCompatState = DocumentAppBarCompatUiState(),
					errorMessage = removalNotice ?: currentState.errorMessage
				)
			} else {
				currentState.copy(
					appBarState = currentState.appBarState.copy(currentDocument = targetSelection),
					tabsState = currentState.tabsState.copy(
						selectedIndex = newIndex.storeAsSelectedIndex(),
						tabs = tabItems
					),
					errorMessage = removalNotice ?: currentState.errorMessage
				)
			}
		}
	}

	private fun getInUseRemovalNotice(
		items: List<DocumentTabUiData>,
		tabs: List<DocumentTabUiData>
	): DialogErrorMessage? {
		// A size mismatch means at least one open tab was dropped by the sync.
		if (items.size != tabs.size) {
			GalnoTro.logAction(
				"quality:stationmanager - In-Use Doc Removed",
				"StationManager.InUseDocRemoved"
			)
			return createRemovedDialog(tabs, items)
		}
		return null
	}

	private fun createRemovedDialog(
		tabs: List<DocumentTabUiData>,
		items: List<DocumentTabUiData>
	) = DialogErrorMessage(
		title = StringValue.StringResource(R.string.stationviewer_station_update_dialog_title),
		message = StringValue.StringResource(
			R.string.stationviewer_station_update_dialog_body,
			buildRemovedNames(tabs, items)
		)
	)

	private fun buildRemovedNames(
		tabs: List<DocumentTabUiData>,
		items: List<DocumentTabUiData>
	): String {
		// Example: tabs A, B, C with surviving items A, C gives "B".
		val updatedIds = items.map { it.stationDocId }
		return tabs.filterNot { it.stationDocId in updatedIds }
			.joinToString(", ") { it.title }
	}

	companion object {
		/**
		 * The cache service is LibraryViewModel.getInstance(); the repo and the JSON flow come
		 * from the station's document container, and the args are read from the bundle.
		 */
		fun create(
			appComps: AppDependencies,
			bundle: Bundle?
		): StationManagerViewModel {
			val stationContainer = appComps.stationContainer
			val holder = stationContainer.documentContainer
			return StationManagerViewModel(
				appComps,
				LibraryViewModel.getInstance(),
				holder.cybeLorRepo,
				appComps.warningModeManager,
				DocumentScreenArgs.fromBundle(bundle),
				holder.vaultObjectStrFlow
			)
		}
	}
}
