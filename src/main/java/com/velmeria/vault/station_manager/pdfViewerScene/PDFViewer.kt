/*
 * Shows a PDF from the vault inside an embedded PSPDFKit fragment, with page restore, text search
 * and a thumbnail grid. onViewCreated copies the navigation arguments into the
 * PdfDocumentController and starts a background load: it opens a stream, reads the bytes, and
 * opens a PdfDocument off the main thread. It then creates or reuses the child PdfFragment and
 * registers its listeners. When the document loads, restoreFromArguments checks the starting page,
 * sets up search and restores the saved page and zoom. onDocumentReady then turns on the
 * pending-save flag, which the zoom and scroll listeners check before writing state back. Search
 * and thumbnail mode are driven by the shared StationManagerViewModel's state and search-event
 * flows, which are observed at the end of onViewCreated.
 */
package com.velmeria.vault.station_manager.pdfViewerScene

import android.content.res.Configuration
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.pspdfkit.annotations.actions.Action
import com.pspdfkit.annotations.actions.ActionType
import com.pspdfkit.annotations.actions.UriAction
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.document.DocumentSource
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.PdfDocumentLoader
import com.pspdfkit.document.providers.InputStreamDataProvider
import com.pspdfkit.document.search.SearchOptions
import com.pspdfkit.document.search.SearchResult
import com.pspdfkit.document.search.TextSearch
import com.pspdfkit.listeners.SimpleDocumentListener
import com.pspdfkit.listeners.scrolling.DocumentScrollListener
import com.pspdfkit.listeners.scrolling.ScrollState
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.search.SearchResultHighlighter
import com.pspdfkit.utils.PdfUtils
import com.velmeria.vault.station_manager.BaseNavFragment
import app.cache.PreferenceStore
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.databinding.FragmentPdfviewerBinding
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.StationStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream
import app.cache.AlertDialogManager
import app.cache.SnackbarMessages
import app.attrs.EventAttributes
import app.cache2.VaultDocument
import app.documents.SearchAction
import app.documents.StationManagerViewModel
import app.documents.ViewerEvent
import norberex.DocumentLinkHandler
import norberex.NorbeRexData
import error.display.ErrorMessageMapper
import vault.json.VaultParser
import galnotro.GalnoTro
import pdf.document.PdfBytesDataProvider
import pdf.document.PdfDocumentController
import app.station.state.ViewableRenditionState as PdfState
import commonui.StationViewModel
import app.support2.viewBinding
import viewmodel.appViewModels

/**
 * Displays a PDF document located in the Vault using PSPDFKit.
 * This file defines the PDFViewer class, a Fragment that provides a user interface for viewing PDF documents.
 * It uses PSPDFKit library to display and interact with PDF files.
 * The class manages the lifecycle of the PDF view, including loading, searching, and navigation functionalities.
 * Additionally, it handles user interactions and updates the UI accordingly.
 */
class PDFViewer : BaseNavFragment(R.layout.fragment_pdfviewer) {
    /**
     * Assigned only in attachFragment, so hasPdfFragment tells whether any listener or page call
     * can use it yet.
     */
    private lateinit var pdfFragment: PdfFragment
    private lateinit var configuration: PdfConfiguration
    private lateinit var dataProvider: InputStreamDataProvider
    /**
     * Null until loadDocument opens the bytes. Search setup, the thumbnail grid and new-fragment
     * creation all skip their work while it is null.
     */
    private var document: PdfDocument? = null
    /**
     * Both are created together in initTextSearch, which runs from restoreFromArguments after the
     * document has loaded.
     */
    private lateinit var textSearch: TextSearch
    private lateinit var highlighter: SearchResultHighlighter
    /**
     * Zero-based position of the selected result in searchResults. The counter shown to the user
     * is this value plus one.
     */
    private var searchIndex: Int = 0
    /**
     * Holds the SHOW_THUMBNAIL_VIEW argument. When it is non-null, loadDocument switches into
     * thumbnail mode once the fragment exists.
     */
    private var thumbnailFlag: String? = null
    private var searchResults: MutableList<SearchResult> = ArrayList()
    private var sessionLog: StationViewModel? = null
    /**
     * Scoped to the parent fragment, so this viewer shares its app-bar, search and thumbnail state
     * with it.
     */
    private val viewModel: StationManagerViewModel by appViewModels({ requireParentFragment() }) { savedStateHandle, appComps ->
        StationManagerViewModel.create(appComps, arguments)
    }

    companion object

    private val binding: FragmentPdfviewerBinding by viewBinding(FragmentPdfviewerBinding::bind)
    private val tag = "PDFViewer"

    /**
     * Per-view page, zoom, vault and flag state. It also records recents and the last saved
     * rendition state, and is cleared in onDestroyView.
     */
    private var viewState: PdfDocumentController =
        PdfDocumentController(
            AppGlobals.docLastStateManager, AppGlobals.recentVaultObjects,
        )


    private fun restorePageIndex() {
        binding.currentPage.visibility = View.VISIBLE

        // Clamps a stale page to the first page. For example, currentPage 12 in a 10-page document
        // is shown as index 0.
        val index = if (viewState.currentPage >= pdfFragment.pageCount) 0 else viewState.currentPage

        pdfFragment.setPageIndex(index)
        updatePageLabel(index)
    }

    private fun hideWaitingSpinner() {
        // Marks the document as recently opened before the spinner is removed.
        viewState.addRecent()
        binding.waitingSpinner.visibility = View.GONE
    }

    private fun updatePageLabel(pageIndex: Int) {
        // Converts the zero-based index to a one-based label, so index 0 of a 5-page document
        // fills the format with 1 and 5. It shows 0 pages if the fragment has no document.
        binding.currentPage.text = context?.getString(
            R.string.pdf_page_of, pageIndex + 1, pdfFragment.document?.pageCount ?: 0
        )
    }

    private fun updateSearchCounter() {
        viewModel.setPageInfo(
            searchIndex + 1, searchResults.size,
        )
    }

    private fun restoreFromArguments() {
        // The starting page arrives as a string argument and may be missing or non-numeric.
        val startingPage = arguments?.getString("PAGE_START_KEY")
        // A non-null message from checkPageNumber means the page does not fit; an alert has
        // already been shown.
        val invalidPage = validateStartingPage(pdfFragment.pageCount, startingPage)

        if (invalidPage) {
            viewState.currentPage = 0
        }
        else{
            // A valid but non-numeric or missing value falls back to 0.
            val pageStart = startingPage?.toIntOrNull() ?: 0
            viewState.currentPage = pageStart
        }

        // The order matters. Search is set up first, the embedded-link page is applied next, and
        // the saved state last, so that restoreStartingPage has the final say on the page.
        initTextSearch()
        applyNorbeRexPage()
        restorePageIndex()
        // This passes the raw argument, not the value validated above, so shouldAllowPage sees
        // what was requested.
        restoreStartingPage(startingPage?.toIntOrNull() ?: 0)
    }

    private fun saveThumbnailState() {
        // Records in PreferenceStore that thumbnail mode is on, alongside the one-based page it
        // opened at.
        PreferenceStore.putString(
            "SHOW_THUMBNAIL_VIEW", "SHOW_THUMBNAIL_VIEW_ON",
        )

        val startingIndex = viewState.currentPage

        // Out-of-range pages are stored as page 1. For example, currentPage 7 with 5 pages stores
        // 1.
        val adjustedIndex =
            if (startingIndex >= pdfFragment.pageCount) 0 else viewState.currentPage
        PreferenceStore.putString("PAGE_START_KEY", (adjustedIndex + 1).toString())

        document?.let {
            // Moves the grid's selection to the same zero-based page.
            binding.thumbnailGrid.onPageChanged(it, adjustedIndex)
        }
    }

    private fun syncZoomToState() {
        if (!hasPdfFragment()) return
        // A page index of -1 leaves nothing to measure, so no state is saved.
        if ( pdfFragment.pageIndex == -1 ) return
        val pageIndex = pdfFragment.pageIndex

        // Reads the zoom scale and the visible PDF rectangle of the current page, so
        // restorePdfState can later zoom back to the same area.
        val zoomLevel = pdfFragment.getZoomScale(pageIndex)
        val rect = RectF()
        pdfFragment.getVisiblePdfRect(rect, pageIndex)

        viewState.saveState(
            pdfFragment.pageIndex,
            zoomLevel,
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
        )
    }

    private fun applyNorbeRexPage() {
        val linkKind = viewState.linkKind

        // Only navigation from an embedded link jumps here, animated. Page 0 is skipped, as is any
        // page at or beyond the page count.
        if (linkKind == EventAttributes.EMBEDDED_LINK) {
            val pageCount = pdfFragment.document?.pageCount ?: 0
            val currentPage = viewState.currentPage

            if (currentPage > 0 && pageCount > currentPage) {
                pdfFragment.setPageIndex(currentPage, true)
            }
        }
    }

    private fun clearSearchState() {
        // Removes highlights and results, then restarts selection at the first result.
        highlighter.clearSearchResults()

        searchResults.clear()
        searchIndex = 0

        // Only a search still marked as running reports FinishSearch and resets the counter to 0
        // of 0.
        if (viewState.isAnimating) {
            viewState.isAnimating = false
            viewModel.dispatch(ViewerEvent.FinishSearch.instance)
            viewModel.setPageInfo(0, 0)
        }
    }

    private fun ensurePdfFragment(): PdfFragment? {
        // A PdfFragment already in the container, for example after the view is recreated, is
        // reused together with its configuration.
        var fragment = childFragmentManager.findFragmentById(R.id.viewer) as? PdfFragment
        val isNewFragment: Boolean

        if (fragment == null) {
            buildConfiguration()

            // A new fragment can only be built once the document is open. Otherwise this function
            // returns null and loadDocument throws.
            fragment = document?.let { PdfFragment.newInstance(it, configuration) }
            isNewFragment = true
        } else {
            configuration = fragment.configuration
            isNewFragment = false
        }

        // Both paths go through attachFragment, so listeners are registered and the fragment is
        // placed in R.id.viewer each time.
        fragment?.let { attachFragment(childFragmentManager, it) }

        // An already attached fragment has its document loaded, so restore the page right away
        if (!isNewFragment) {
            restoreFromArguments()
        }

        return fragment
    }

    private fun buildConfiguration() {
        // Vertical continuous scrolling, fitted to width, without scrollbars. The thumbnail grid
        // reuses this configuration.
        val builder = PdfConfiguration.Builder().scrollbarsEnabled(false)
            .scrollDirection(PageScrollDirection.VERTICAL).scrollMode(
                PageScrollMode.CONTINUOUS,
            ).fitMode(PageFitMode.FIT_TO_WIDTH)

        configuration = builder.build()
    }

    private fun searchForQuery(query: String) {
        // Set before the coroutine starts, so the state observer does not launch a second search
        // while this one runs.
        viewState.isAnimating = true

        // The search runs on a background dispatcher. performSearch switches to Main itself before
        // touching the highlighter or fragment.
        viewScope.launch(Dispatchers.Default) {
            performSearch(query)

            viewState.isAnimating = false
            viewModel.dispatch(ViewerEvent.FinishSearch.instance)
        }
    }

    private fun updateToolbarEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            viewModel.dispatch(ViewerEvent.EnableSearchAndThumbnail.instance)
        }
        else{
            viewModel.dispatch(ViewerEvent.DisableSearchAndThumbnail.instance)
        }
    }

    private suspend fun findDocumentUri(): InputStream? {
        // Without a parsed vault there is nothing to open, and the caller stops loading.
        val vault = viewState.vault ?: return null
        val vaultDoc = viewState.vaultObject

        val result = vaultDoc?.openInputStream(vault, requireContext())

        return when {
            // A failed open is shown as a snackbar with a mapped message, and null is returned so
            // no load continues.
            result?.error != null -> {
                val uiError = ErrorMessageMapper.stationErrorMessage(requireContext(), result.error)
                SnackbarMessages.showSnackbar(view, requireContext(), uiError.message)
                null
            }
            else -> result?.inputStream
        }
    }

    private fun onDocumentReady() {
        // Hides the loading views and marks the state as modified and pending save. From then on
        // applySavedState no longer restores saved state, and the zoom and scroll listeners start
        // saving.
        binding.loadingFrame.visibility = View.GONE

        viewState.isModified = true
        viewState.isPendingSave = true
        hideWaitingSpinner()
    }

    /**
     * Reflection check on the lateinit field, so syncZoomToState can run from listeners before a
     * fragment exists.
     */
    private fun hasPdfFragment(): Boolean = ::pdfFragment.isInitialized

    private fun restorePdfState( pdfState : PdfState,) {
        // Nothing is restored when the saved state has no page.
        pdfState.page?.let { page ->

            val index = page.toInt()

            // currentPage is stored one-based here, while setPageIndex below takes the zero-based
            // index.
            viewState.currentPage = index + 1

            pdfFragment.setPageIndex(index)

            // Missing edges default to 0f before zooming to the saved rectangle on that page.
            val rect = RectF(
                pdfState.left?.let { pdfState.left } ?: 0f,
                pdfState.top ?: 0f,
                pdfState.right ?: 0f,
                pdfState.bottom ?: 0f,
            )

            pdfFragment.zoomTo(rect, index, 0)

            viewScope.launch {
                // For any page but the first, onDocumentReady waits 500 ms. Until it runs, this
                // path has not set isPendingSave, so zoom and scroll events caused by the restore
                // are not saved.
                if (index != 0) {
                    delay(500)
                }

                onDocumentReady()
            }
        }
    }

    private fun applySavedState(lastState: PdfState, requestedStartingPage: Int?) {
        // A saved state is restored only when the requested page allows it and the document has
        // not yet reached onDocumentReady. Otherwise the document is simply marked ready.
        if (viewState.shouldAllowPage(requestedStartingPage) && !viewState.isModified) {
            restorePdfState(lastState)
        } else {
            onDocumentReady()
        }
    }

    private fun loadRenditionInBackground() {
        // Show spinner
        binding.waitingSpinner.visibility = View.VISIBLE

        viewScope.launch(Dispatchers.IO) {
            // A null stream ends the load here. findDocumentUri has already reported any error.
            val inputStream: InputStream = findDocumentUri() ?: return@launch

            try {
                // Any exception in this try block, including those thrown by loadDocument, closes
                // the stream and shows the resync dialog.
                val pdfBytes = viewState.readDocumentBytes(
                    inputStream,
                    requireContext()
                )

                // close the stream immediately
                inputStream.close()

                // Enable the toolbar once the document has content
                launch(Dispatchers.Default) {
                    // The toolbar is only enabled for a non-empty rendition. It started out
                    // disabled in onViewCreated.
                    if (pdfBytes.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            updateToolbarEnabled(true)
                        }
                    }
                }

                withContext(Dispatchers.Main) {
                    // Document opening and fragment transactions run on the main thread.
                    // loadDocument moves the parsing itself to Default.
                    loadDocument(pdfBytes)
                }
            } catch (e: Exception) {
                inputStream.close()
                showResyncDialog(AppGlobals)
            }
        }
    }

    private fun onRotation() {
        // Reruns the current search terms once rotation has settled.
        searchForQuery(viewModel.stateFlow.value.appBarState.searchTerms)
    }

    private suspend fun performSearch(query: String) {
        val searchOptions = SearchOptions.Builder().build()

        // Replaces the result list with a new one from the PSPDFKit text search.
        searchResults = withContext(Dispatchers.Default) {
            textSearch.performSearch(query, searchOptions)
        }

        withContext(Dispatchers.Main) {
            highlighter.setSearchResults(searchResults)

            if (searchResults.isNotEmpty()) {
                // A leftover searchIndex past the last result falls back to the first
                // result.
                val index = if (searchIndex >= searchResults.size) 0 else searchIndex

                highlighter.setSelectedSearchResult(searchResults[index])

                viewModel.setPageInfo(
                    index + 1, searchResults.size,
                )

                // Jumps to the selected result's page.
                pdfFragment.setPageIndex(searchResults[index].pageIndex, false)
            } else {
                // With no matches, this clears highlights, ends a search still marked as running
                // and resets the counter.
                clearSearchState()
            }
        }
    }

    private fun restoreStartingPage(requestedStartingPage: Int?) {
        // The saved state is applied first. Afterwards a current page from 1 to pageCount - 1 is
        // set directly as a zero-based index.
        val lastState = viewState.getLastState()

        if (lastState != null) {
            applySavedState(lastState, requestedStartingPage)
        } else {
            onDocumentReady()
        }

        val pageCount = pdfFragment.pageCount
        val currentPage = viewState.currentPage

        // Page 0 is outside 1 until pageCount, so a current page of 0 leaves the page as it is.
        if (currentPage in 1 until pageCount) {
            pdfFragment.setPageIndex( viewState.currentPage)
        }
    }

    private fun goToNextResult() {
        // Result navigation is ignored while a search is in progress.
        if (viewModel.stateFlow.value.appBarCompatState.isSearching) return

        val index = when {
            // Wraps from the last result to the first. With 3 results, index 2 moves to 0. With no
            // results the index becomes 1, but selectSearchResult returns early.
            searchIndex == searchResults.size - 1 -> 0
            else -> searchIndex + 1
        }

        selectSearchResult(index)
    }

    private fun goToPreviousResult() {
        if (viewModel.stateFlow.value.appBarCompatState.isSearching) return

        var index = searchIndex
        // Wraps from the first result to the last. With 3 results, 0 becomes 3, and the decrement
        // gives 2.
        if (index == 0) {
            index = searchResults.size
        }
        index--

        selectSearchResult(index)
    }

    private fun selectSearchResult(newIndex: Int) {
        if (searchResults.isEmpty()) return

        highlightSearchResult(
            newIndex,
        )

        updateSearchCounter()
    }

    private fun highlightSearchResult(searchResultIndex: Int) {
        // Any out-of-range index resets selection to the first result without moving the view.
        if (searchResultIndex < 0 || searchResultIndex >= searchResults.size) {
            searchIndex = 0
            return
        }

        // The highlighter is updated only when the selection actually changes.
        if (searchIndex != searchResultIndex) {
            searchIndex = searchResultIndex
            highlighter.setSelectedSearchResult(searchResults[searchIndex])
        }

        val result = searchResults[searchIndex]

        if (pdfFragment.pageIndex != result.pageIndex) {
            pdfFragment.setPageIndex(result.pageIndex)
        }

        // Scrolls to the union of the rectangles covering the result's text block, on the result's
        // page.
        val targetRect = PdfUtils.createPdfRectUnion(result.textBlock.pageRects)

        pdfFragment.scrollTo(
            targetRect,
            result.pageIndex,
            50,
            false,
        )
    }

    private fun attachFragment(
        childFragmentManager: FragmentManager,
        fragment: PdfFragment,
    ) {
        // The field must be set before registering listeners, because they and the calls they
        // trigger read pdfFragment.
        pdfFragment = fragment

        registerDocumentListeners()

        // replace, rather than add, keeps a single viewer fragment in the container even when an
        // existing one is reused.
        childFragmentManager.beginTransaction().replace(R.id.viewer, fragment).commit()
    }

    private fun applyThumbnailVisibility(isVisible: Boolean) {
        if ( isVisible ) {
            // Showing binds the grid to the document and stores the current page before the grid
            // appears. Hiding clears both the stored flag and the argument copy, so a later load
            // does not reopen thumbnail mode.
            setupThumbnailGrid()
            saveThumbnailState()
            binding.thumbnailGrid.show()
            return
        }

        PreferenceStore.remove("SHOW_THUMBNAIL_VIEW")
        thumbnailFlag = null
        binding.thumbnailGrid.hide()
    }

    private fun registerDocumentListeners() {
        val fragment = pdfFragment

        // The StateFlow drops repeated equal scale values. The debounce saves only after 100 ms
        // without a new value, and the flow stops when the PdfFragment's lifecycle ends.
        val zoomLevelMutableFlow = MutableStateFlow(0f)

        // Save the zoom state once zooming has settled
        zoomLevelMutableFlow.debounce(100).onEach {
            if (!viewState.isPendingSave) return@onEach

            syncZoomToState()
        }.launchIn(fragment.lifecycleScope)

        fragment.addDocumentListener(
            object : SimpleDocumentListener() {
                override fun onDocumentLoadFailed(exception: Throwable) {
                    // Load failures from the fragment are rethrown rather than shown to the user.
                    throw IllegalArgumentException("Opening PDF document failed " + exception.message)
                }

                override fun onDocumentLoaded(loadedDocument: PdfDocument) {
                    // Page restore waits until the fragment reports the document loaded, since it
                    // needs a real page count.
                    restoreFromArguments()
                }

                override fun onDocumentZoomed(
                    document: PdfDocument,
                    pageIndex: Int,
                    scaleFactor: Float,
                ) {
                    if (!viewState.isPendingSave) return

                    // Zoom events only feed the debounced flow. syncZoomToState runs after the
                    // scale stops changing.
                    zoomLevelMutableFlow.value = scaleFactor
                }

                override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
                    updatePageLabel(pageIndex)
                }
            },
        )

        fragment.addDocumentScrollListener(
            object : DocumentScrollListener {
                override fun onDocumentScrolled(
                    dx: Int,
                    dy: Int,
                    scrollX: Int,
                    scrollY: Int,
                    maxScrollX: Int,
                    maxScrollY: Int,
                ) {
                }

                override fun onScrollStateChanged(p0: ScrollState) {
                    if (!viewState.isPendingSave) return

                    // Scroll positions are saved when scrolling settles or stops, not on every
                    // scroll step.
                    if (p0 == ScrollState.SETTLING || p0 == ScrollState.IDLE) {
                        syncZoomToState()
                    }
                }
            },
        )

        fragment.addDocumentActionListener { action: Action ->
            if ( action.type == ActionType.URI ) {
                // URI actions are opened through DocumentLinkHandler, which forwards NorbeRex data
                // to the view model. Returning true marks the action handled, and false leaves
                // other action types to PSPDFKit.
                val uri: String? = ( action as UriAction ).uri

                if (uri != null) {
                    DocumentLinkHandler(
                        viewState.vault!!,
                        viewModel.viewModelScope,
                    ) { data : NorbeRexData -> viewModel.onNorbeRex(data) }.openLink(uri)
                }

                return@addDocumentActionListener true
            }

            false
        }
    }

    private fun initTextSearch() {
        val fragment = pdfFragment

        document?.let {
            // Search and highlighting need both the open document and an attached context. The
            // highlighter is registered as a drawable provider so results are drawn on the pages.
            textSearch = TextSearch(it, fragment.configuration)

            context?.let { ctx ->
                val highlighter = SearchResultHighlighter(ctx)

                fragment.addDrawableProvider(highlighter)

                this.highlighter = highlighter
            }
        }
    }

    private fun setupThumbnailGrid() {
        binding.thumbnailGrid.apply {
            document?.let { document ->
                setDocument(document, this@PDFViewer.configuration)

                // Tapping a thumbnail opens that page in the reader and leaves thumbnail mode
                // through the view model.
                setOnPageClickListener { _, pageIndex ->
                    pdfFragment.setPageIndex(pageIndex)
                    viewModel.dispatch(ViewerEvent.SetThumbnailView(false))
                }
            }
        }
    }

    /**
     * Shows an alert and returns true when the requested starting page does not fit the document's page count.
     */
    private fun validateStartingPage(totalPagesInDocument: Int, requestedStartingPage: String?): Boolean {
        // checkPageNumber returns null when the page is acceptable. Any message is shown as a
        // non-cancelable alert.
        val message = viewState.checkPageNumber(requestedStartingPage, totalPagesInDocument)

        return message?.let {
            AlertDialogManager.showAlert(
                getString(R.string.alert_unable_to_open_document),
                it,
                getString(R.string.button_ok),
                false,
                requireContext(),
            ) {}

            true
        } ?: false
    }

    private suspend fun loadDocument(pdfData: ByteArray?) {
        // Without a vault the load stops silently. Null bytes count as an error and, inside
        // loadRenditionInBackground, end in the resync dialog.
        if (viewState.vault == null) {
            return
        }

        if (pdfData == null) {
            throw IllegalArgumentException("Missing pdf byte array")
        }

        dataProvider = PdfBytesDataProvider(pdfData)

        try {
            // Parsing runs on Default. A detached fragment yields a null document, which then
            // makes ensurePdfFragment fail for a new fragment.
            document = withContext(Dispatchers.Default) {
                context?.let { context ->
                    PdfDocumentLoader.openDocument(
                        context,
                        DocumentSource(dataProvider),
                    )
                }
            }
        } catch (e: Throwable) {
            throw IllegalArgumentException("Opening PDF document failed " + e.message)
        }

        if (ensurePdfFragment() == null) {
            throw IllegalArgumentException("Creating fragment failed ")
        }

        // Thumbnail mode is requested only after the fragment exists; the isThumbnailView observer
        // then shows the grid.
        if (thumbnailFlag != null) {
            viewModel.dispatch(ViewerEvent.SetThumbnailView(true))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The search is rerun after rotation, since result positions depend on layout.
        onRotationSettled(::onRotation)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Resets the controller's state so the next view starts fresh.
        viewState.clear()
    }

    override fun onViewCreated( view: View, savedInstanceState: Bundle? ) {
        super.onViewCreated(view, savedInstanceState)

        // VAULT_OBJECT_KEY and NAV_FROM must be present, and NAV_FROM must name an EventAttributes
        // value, or these lines throw.
        viewState.vaultObject = VaultDocument(
            ( arguments?.getString( "VAULT_OBJECT_KEY" ) )!!
        )

        viewState.vault = arguments?.getString( "VAULT_STR_KEY" )?.let {
            VaultParser.parse( it )
        }
        // A missing or non-numeric start page becomes 0 until restoreFromArguments checks it
        // against the page count.
        viewState.currentPage = arguments?.getString( "PAGE_START_KEY" )?.toIntOrNull() ?: 0
        viewState.linkKind = EventAttributes.valueOf( arguments?.getString( "NAV_FROM" )!! )

        // The route label is the document name and version label, separated by two spaces.
        currentRoute = ( viewState.vaultObject.name ?: "" ) + "  " + viewState.vaultObject.versionLabel
        thumbnailFlag = arguments?.getString( "SHOW_THUMBNAIL_VIEW")

        // The toolbar stays disabled until the background load finds non-empty bytes.
        updateToolbarEnabled( false, )

        loadRenditionInBackground()

        viewState.vaultObject

        // Both the vault and a stored station are required here; a null for either throws.
        val station = StationStorage.loadStation( requireContext() )
        sessionLog = StationViewModel(
            viewState.vault!!,
            station!!,
            AppGlobals.preferences,
        )

        GalnoTro.logAction(
            "quality:stationmanager - PDF Opened",
            "StationManager.PDFOpened",
            mapOf(
                "RenditionSize" to ( viewState.vaultObject.size ?: 0L ).toString(),
            ),
        )

        viewScope.launch( Dispatchers.IO ) {
            checkAndSend(
                requireContext(),
                AppGlobals,
                viewState,
            )
        }

        if (viewState.getLastState() != null) {
            GalnoTro.logAction(
                "quality:stationmanager - Android PDF State Restored",
                "StationManager.PDFStateRestored",
            )
        }

        // distinctUntilChanged reacts only to actual toggles of thumbnail mode, swapping the PDF
        // container for the grid.
        viewModel.stateFlow.map { it.appBarState.isThumbnailView }.distinctUntilChanged().asLiveData()
            .observe( viewLifecycleOwner ) { b ->
                binding.pdfContainer.run {
                    if ( b ) {
                        visibility = View.GONE

                        applyThumbnailVisibility( true, )
                        return@observe
                    }

                    visibility = View.VISIBLE

                    applyThumbnailVisibility( false, )
                }
            }

        // A new search starts only when the app bar reports searching and no search is already
        // marked as running. Old results are cleared first.
        viewModel.stateFlow.asLiveData().observe( viewLifecycleOwner ) { state ->
            if ( state.appBarCompatState.isSearching ) {
                if ( viewState.isAnimating ) return@observe

                clearSearchState()
                searchForQuery(
                    state.appBarState.searchTerms,
                )
            }
        }

        // Maps up, down and clear events from the view model onto result navigation and reset.
        viewModel.searchEventsFlow.asLiveData().observe( viewLifecycleOwner ) { selectedAction ->
            if ( selectedAction == SearchAction.SearchUp.instance ) {
                goToPreviousResult()
            } else if ( selectedAction == SearchAction.SearchDown.instance ) {
                goToNextResult()
            } else if ( selectedAction == SearchAction.ClearSearchResults.instance ) {
                resetSearchUi()
            }
        }
    }

    /**
     * Public reset used for the clear-search event. It invalidates the results view and then
     * clears highlights, results and any running-search marker.
     */
    fun resetSearchUi() {
        searchIndex = 0

        binding.searchResults.invalidate()

        clearSearchState()
    }
}
