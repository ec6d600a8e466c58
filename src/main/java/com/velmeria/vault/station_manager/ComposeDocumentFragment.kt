/*
 * Shows a document screen whose whole UI is Compose content, built from five view models that
 * appViewModels creates lazily and whose state flows are collected with lifecycle awareness before
 * being handed, with their callbacks, to DocumentViewerScreen. One-off effects arrive on three
 * flows through ScaffoldHost and become navigation, alert dialogs, snackbars, tooltip dismissal or
 * list scrolling. The tooltip, list, pager and snackbar host states are remembered once per
 * composition, so the effect handlers and the screen act on the same instances. A BackHandler
 * takes over the system back press, and pager page changes are forwarded to the list view model as
 * tab clicks.
 */
package com.velmeria.vault.station_manager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import app.cache.AlertDialogManager
import app.cache.SnackbarMessages
import app.documents.BackIconClick
import app.documents.CybeLorEffect
import app.documents.CybeLorEvent
import app.documents.CybeLorViewModel
import app.documents.DocumentListViewModel
import app.documents.OpenRecentsFlyout
import app.documents.StationManagerViewModel
import app.documents.ViewerEvent
import app.documents2.DocumentCategoryRepository
import app.documents2.StationDocumentSource
import app.search.VaultObjectSearcher
import app.ui.scaffold.ScaffoldHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.documents3.LibraryViewModel
import app.cybelor.DocumentViewerScreen
import app.layout.rememberScreenInfo
import components.documentinfo.StationDocumentsViewModel
import components.documentinfo.model.DocInfoAction
import app.theme.AppTheme
import viewmodel.appViewModels
import app.warningmode.WarningModeUiAction
import app.warningmode.WarningModeViewModel

/**
 * ComposeDocumentFragment
 *
 * Hosts the document screen as a single [ComposeView], wiring the state of
 * its view models into [DocumentViewerScreen].
 */
class ComposeDocumentFragment : Fragment() {

    /** Primary document-viewer ViewModel. */
    private val documentViewModel: StationManagerViewModel by appViewModels { _, appComps ->
        StationManagerViewModel.create(appComps, arguments)
    }

    /** Document list ViewModel. */
    private val documentListViewModel: DocumentListViewModel by appViewModels { _, appComps ->
        DocumentListViewModel(
            appComps,
            LibraryViewModel.getInstance(),
            VaultObjectSearcher(appComps),
            appComps.stationContainer.documentContainer.cybeLorRepo,
            StationDocumentSource(appComps),
            DocumentCategoryRepository(appComps, LibraryViewModel.getInstance()),
        )
    }

    /** Station documents ViewModel. */
    private val reviewViewModel: StationDocumentsViewModel by appViewModels { _, appComps ->
        StationDocumentsViewModel(
            appComps,
            LibraryViewModel.getInstance(),
            appComps.stationContainer.documentContainer.vaultObjectStrFlow,
            appComps.warningModeManager,
            appComps.categoriesManager,
        )
    }

    /** Station ViewModel. */
    private val stationViewModel: CybeLorViewModel by appViewModels { _, appComps ->
        CybeLorViewModel(
            VaultStorage.loadVault(appComps.context),
            StationStorage.loadStation(requireContext()),
            appComps.stationContainer.documentContainer.cybeLorRepo,
            appComps.categoriesManager,
            appComps,
        )
    }

    /** Warning mode ViewModel — manages the warning popup display. */
    private val warningModeViewModel: WarningModeViewModel by appViewModels { _, appComps ->
        WarningModeViewModel(
            appComps.warningModeManager,
            requireContext().resources,
        ) { AlertDialogManager.dismissByType(AlertDialogManager.AlertDialogType.WarningMode) }
    }

    /**
     * Every back navigation from this screen goes through NavHistory: the NavController from
     * findNavController and the fragment's context are passed on to it.
     */
    private fun navigateBack() {
        NavHistory.navigateBack(findNavController(), requireContext())
    }

    /** Informs the user that the document (video or not) was deleted, then leaves the screen. */
    private fun showDeleteDialog(isVideo: Boolean) {
        // The flag only selects the message text; for example, isVideo = true shows
        // video_deleted_message under the shared doc_deleted_title.
        val messageRes = if (isVideo) R.string.video_deleted_message else R.string.doc_deleted_message
        // The confirm callback is empty, so pressing OK only closes the dialog; the navigation
        // below does not wait for it.
        AlertDialogManager.showConfirmDialog(
            getString(R.string.doc_deleted_title),
            getString(messageRes),
            getString(R.string.okay_btn_txt),
            requireContext(),
        ) {}
        // This runs right after the dialog is requested, so the move to the start destination does
        // not depend on what the user does with the dialog.
        NavHistory.navigateToStart(findNavController(), requireContext())
    }

    /** Informs the user about removed documents, then leaves the screen. */
    private fun showRemovedDocsDialog(removedDocs: String) {
        // removedDocs is passed as the format argument of docs_removed_message, so the message
        // shows it verbatim inside the localized text.
        AlertDialogManager.showConfirmDialog(
            getString(R.string.docs_removed_title),
            getString(R.string.docs_removed_message, removedDocs),
            getString(R.string.okay_btn_txt),
            requireContext(),
        ) {}
        // As with the single-document case, the screen is left straight away, not from the
        // dialog's callback.
        NavHistory.navigateToStart(findNavController(), requireContext())
    }

    /** Inflates the Compose view and wires all ViewModel state into [DocumentViewerScreen]. */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView = content {
        // Collection pauses while the lifecycle is below STARTED, so the screen stops getting new
        // state while it is in the background.
        val viewState by documentViewModel.stateFlow.collectAsStateWithLifecycle()
        val reviewState by reviewViewModel.state.collectAsStateWithLifecycle()
        // rememberUpdatedState keeps the callbacks pointing at the current functions while
        // composition holds the same state object, so lambdas captured by effects still call
        // through correctly.
        val onAction by rememberUpdatedState(documentViewModel::dispatch)
        // Each DocInfoAction goes to both view models, first to the document viewer and then to
        // the station documents one, so both handle the same user action.
        val onViewModelAction by rememberUpdatedState<(DocInfoAction) -> Unit> { action ->
            documentViewModel.dispatchDocViewerAction(action)
            reviewViewModel.handleAction(action)
        }

        val uiState by documentListViewModel.uiState.collectAsStateWithLifecycle()
        val onListAction by rememberUpdatedState(documentListViewModel::onAction)

        // Warning-mode state and its action handler are passed straight to the screen. Dialogs,
        // however, come separately from eventFlow below.
        val warningUiState by warningModeViewModel.uiState.collectAsStateWithLifecycle()
        val onWarningAction by rememberUpdatedState(warningModeViewModel::handleAction)

        // A persistent tooltip stays open until dismissed explicitly, for instance by the
        // CloseRecentsPopup effect.
        val tooltipState: TooltipState = rememberTooltipState(isPersistent = true)
        // Categories in this state are refreshed by the tooltip effect below every time the
        // recents tooltip opens.
        val stationUiState by stationViewModel.uiState.collectAsStateWithLifecycle()

        // The effect restarts whenever tooltip visibility flips but acts only on becoming visible,
        // so every opening of the tooltip reports OpenRecentsFlyout and reloads categories.
        LaunchedEffect(tooltipState.isVisible) {
            if (tooltipState.isVisible) {
                onAction(OpenRecentsFlyout)
                stationViewModel.loadCategories()
            }
        }
        // A constant key makes this run once when the content enters composition, not on
        // recomposition; it runs again only if the view is recreated.
        LaunchedEffect(true) {
            warningModeViewModel.showPopupIfNeeded()
        }

        // This scope belongs to the composition, so the snackbar and scroll jobs it launches are
        // cancelled when the view leaves composition.
        val coroutineScope: CoroutineScope = rememberCoroutineScope()

        // Scrolled to a document index on request.
        val lazyListState: LazyListState = rememberLazyListState()

        // Snack bar hosts
        val errorSnackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
        // The error host is mounted by the Scaffold below, while the download host goes to
        // DocumentViewerScreen to be placed there.
        val downloadSnackbarHostState: SnackbarHostState = remember { SnackbarHostState() }

        // onMainScreen picks the host: true uses the Scaffold's error host, false the screen's
        // download host.
        val showConnectionLost: (Boolean) -> Unit = { onMainScreen ->
            coroutineScope.launch {
                val hostState = if (onMainScreen) errorSnackbarHostState else downloadSnackbarHostState
                // showSnackbar waits for the snackbar already showing, so dismissing it first lets
                // the new message appear at once rather than queue.
                hostState.currentSnackbarData?.dismiss()
                // This same handler serves MaximumTabsAlert from both the document and the list
                // effect flows.
                hostState.showSnackbar(getString(R.string.connection_lost, 10))
            }
        }

        // Only the listed events are handled here; any other CybeLorEffect is ignored.
        ScaffoldHost(documentViewModel.documentEventsFlow) { event ->
            when (event) {
                is CybeLorEffect.NavBack -> navigateBack()
                is CybeLorEffect.MaximumTabsAlert -> showConnectionLost(event.onMainScreen)

                is CybeLorEffect.DismissAllSnackbars -> {
                    // Both hosts are cleared, whichever screen the current snackbar belongs to.
                    errorSnackbarHostState.currentSnackbarData?.dismiss()
                    downloadSnackbarHostState.currentSnackbarData?.dismiss()
                }

                is CybeLorEffect.CloseRecentsPopup -> {
                    // Dismissing flips isVisible to false, which restarts the tooltip effect, but
                    // that pass does nothing because the effect acts only on becoming visible.
                    tooltipState.dismiss()
                }

                is CybeLorEffect.ScrollToTab -> coroutineScope.launch {
                    // animateScrollToItem suspends until the animation ends, so it is launched in
                    // the composition scope rather than run inside the effect handler.
                    lazyListState.animateScrollToItem(event.index)
                }

                is CybeLorEffect.IndexingInProgressAlert -> SnackbarMessages.showSnackbar(
                    view,
                    requireContext(),
                    getString(R.string.document_submitted)
                )
                is CybeLorEffect.DocumentNoLongerAvailable -> showDeleteDialog(event.isVideo)
                is CybeLorEffect.DocumentsNoLongerAvailable -> showRemovedDocsDialog(event.removedDocs)
                else -> {}
            }
        }
        // From the list view model's action flow, only MaximumTabsAlert is acted on.
        ScaffoldHost(documentListViewModel.actionFlow) { event ->
            if (event is CybeLorEffect.MaximumTabsAlert) {
                // Every other effect on the list's action flow is dropped here.
                showConnectionLost(event.onMainScreen)
            }
        }
        // Each emitted event opens a WarningMode-typed alert, and pressing OK reports Dismiss back
        // to the view model, which was built with a callback that dismisses alerts of that type.
        ScaffoldHost(warningModeViewModel.eventFlow) { event ->
            val context = requireContext()
            AlertDialogManager.showTypedAlert(
                event.title,
                event.message,
                context.getString(R.string.okay_btn_txt),
                AlertDialogManager.AlertDialogType.WarningMode,
                context,
            ) { warningModeViewModel.handleAction(WarningModeUiAction.Dismiss) }
        }

        // The pager has exactly three pages, so currentPage is always in 0..2.
        val pagerState = rememberPagerState { 3 }
        LaunchedEffect(pagerState) {
            // snapshotFlow emits the current page when collection starts and then each distinct
            // change, so the list view model also gets a ChangeTabClick for the first page, for
            // example page 0.
            snapshotFlow { pagerState.currentPage }
                .collect { page ->
                    onListAction(CybeLorEvent.ChangeTabClick(page))
                }
        }

        // Being always enabled, this handler takes every back press while the screen is composed,
        // so the system never gets one.
        BackHandler(enabled = true) {
            // A pending error message is cleared first: back with an error only resets it, and
            // only back without one sends BackIconClick.
            if (viewState.errorMessage == null) {
                documentViewModel.dispatch(BackIconClick.instance)
            } else {
                documentViewModel.dispatch(ViewerEvent.ResetErrorMessage.instance)
            }
            // This clears the same flow the station documents view model was given at creation, on
            // either path.
            AppGlobals.stationContainer.documentContainer.vaultObjectStrFlow.value = null
        }

        // The Scaffold gives only the error host as its own snackbarHost and ignores its content
        // padding.
        AppTheme {
            // The screen receives 90% of rememberScreenInfo(), so a size of 800 becomes 720.
            Scaffold(
                snackbarHost = {
                    SnackbarHost(errorSnackbarHostState)
                },
                content = { _ ->
                    DocumentViewerScreen(
                        viewState,
                        tooltipState,
                        reviewState,
                        onAction,
                        onViewModelAction,
                        uiState,
                        onListAction,
                        warningUiState,
                        onWarningAction,
                        stationUiState,
                        pagerState,
                        coroutineScope,
                        lazyListState,
                        ::navigateBack,
                        downloadSnackbarHostState,
                        rememberScreenInfo() * 0.9f,
                    )
                }
            )
        }
    }
}
