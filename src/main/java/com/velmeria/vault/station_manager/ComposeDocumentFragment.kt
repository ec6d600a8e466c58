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
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultLoader
import document.BackPressed
import document.BackPressedOnError
import document.DocumentEvent
import app.documents.DocumentListViewModel
import document.DocumentViewModel
import document.PagerAction
import document.StationViewModel
import document.TooltipShown
import events.ScaffoldHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import launcher.ActionLauncher
import launcher.DocumentIntentLauncher
import app.documents3.LibraryViewModel
import repository.DocumentRepository
import review.ReviewAction
import app.cybelor.DocumentViewerScreen
import selection.SelectionHolder
import sizing.screenSize
import components.documentinfo.StationDocumentsViewModel
import theme.AppTheme
import util.Dialogs
import util.MessageHelper
import viewmodel.appViewModels
import warningmode.WarningModeUiAction
import app.warningmode.WarningModeViewModel

/**
 * ComposeDocumentFragment
 *
 * Hosts the document screen as a single [ComposeView], wiring the state of
 * its view models into [DocumentViewerScreen].
 */
class ComposeDocumentFragment : Fragment() {

    /** Primary document-viewer ViewModel. */
    private val documentViewModel: DocumentViewModel by appViewModels { _, appComps ->
        DocumentViewModel.create(appComps, arguments)
    }

    /** Document list ViewModel. */
    private val documentListViewModel: DocumentListViewModel by appViewModels { _, appComps ->
        DocumentListViewModel(
            appComps,
            LibraryViewModel.getInstance(),
            DocumentRepository(appComps),
            appComps.dataLayer.repositories.stationRepository,
            DocumentIntentLauncher(appComps),
            ActionLauncher(appComps, LibraryViewModel.getInstance()),
        )
    }

    /** Station documents ViewModel. */
    private val reviewViewModel: StationDocumentsViewModel by appViewModels { _, appComps ->
        StationDocumentsViewModel(
            appComps,
            LibraryViewModel.getInstance(),
            appComps.dataLayer.repositories.stationDocumentsRepository,
            appComps.stationManagerServiceFactory,
            appComps.vaultDataSource,
        )
    }

    /** Station ViewModel. */
    private val stationViewModel: StationViewModel by appViewModels { _, appComps ->
        StationViewModel(
            VaultLoader.load(appComps.vaultSource),
            StationStorage.load(requireContext()),
            appComps.dataLayer.repositories.stationRepository,
            appComps.vaultDataSource,
            appComps,
        )
    }

    /** Warning mode ViewModel — manages the warning popup display. */
    private val warningModeViewModel: WarningModeViewModel by appViewModels { _, appComps ->
        WarningModeViewModel(
            appComps.stationManagerServiceFactory,
            requireContext().resources,
        ) { Dialogs.dismiss(Dialogs.DialogType.WarningMode) }
    }

    private fun navigateBack() {
        NavigationHelper.navigateBack(findNavController(), requireContext())
    }

    /** Informs the user that the document (video or not) was deleted, then leaves the screen. */
    private fun showDeleteDialog(isVideo: Boolean) {
        val messageRes = if (isVideo) 2132018200 else 2132017268
        // The OK callback does nothing; navigation to start runs right after the dialog is shown,
        // not when it is closed.
        Dialogs.show(
            getString(2132017270),
            getString(messageRes),
            getString(R.string.okay_btn_txt),
            requireContext(),
        ) {}
        NavigationHelper.navigateToStart(findNavController(), requireContext())
    }

    /** Informs the user about removed documents, then leaves the screen. */
    private fun showRemovedDocsDialog(removedDocs: String) {
        // As with the delete dialog, the screen is left immediately rather than on OK.
        Dialogs.show(
            getString(2132017183),
            getString(2132017277, removedDocs),
            getString(R.string.okay_btn_txt),
            requireContext(),
        ) {}
        NavigationHelper.navigateToStart(findNavController(), requireContext())
    }

    /** Inflates the Compose view and wires all ViewModel state into [DocumentViewerScreen]. */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView = content {
        // Collection pauses while the lifecycle is below STARTED and resumes afterwards.
        val viewState by documentViewModel.stateFlow.collectAsStateWithLifecycle()
        val reviewState by reviewViewModel.state.collectAsStateWithLifecycle()
        // rememberUpdatedState keeps the callbacks handed to the screen stable across
        // recompositions, while each call still reaches the latest method reference.
        val onAction by rememberUpdatedState(documentViewModel::onAction)
        // A review action goes to both view models, the document view model first, then the
        // station documents view model.
        val onViewModelAction by rememberUpdatedState<(ReviewAction) -> Unit> { action ->
            documentViewModel.dispatchDocViewerAction(action)
            reviewViewModel.handleAction(action)
        }

        val uiState by documentListViewModel.uiState.collectAsStateWithLifecycle()
        val onListAction by rememberUpdatedState(documentListViewModel::onAction)

        val warningUiState by warningModeViewModel.uiState.collectAsStateWithLifecycle()
        val onWarningAction by rememberUpdatedState(warningModeViewModel::onAction)

        // A persistent tooltip stays open until dismissed explicitly, for instance by the
        // DismissTooltip event.
        val tooltipState: TooltipState = rememberTooltipState(isPersistent = true)
        val stationUiState by stationViewModel.uiState.collectAsStateWithLifecycle()

        // The effect restarts whenever tooltip visibility flips but acts only on becoming visible,
        // so every opening of the tooltip reports TooltipShown and reloads categories.
        LaunchedEffect(tooltipState.isVisible) {
            if (tooltipState.isVisible) {
                onAction(TooltipShown)
                stationViewModel.loadCategories()
            }
        }
        // A constant key runs this once per entry into composition, not on each recomposition.
        LaunchedEffect(true) {
            warningModeViewModel.showPopupIfNeeded()
        }

        // This scope is cancelled when the content leaves composition, which also cancels pending
        // snackbars and scrolls started from it.
        val coroutineScope: CoroutineScope = rememberCoroutineScope()

        // Scrolled to a document index on request.
        val lazyListState: LazyListState = rememberLazyListState()

        // Snack bar hosts
        val errorSnackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
        // The error host is shown by the Scaffold; the download host is handed to the screen, and
        // showConnectionLost picks between them with onMainScreen.
        val downloadSnackbarHostState: SnackbarHostState = remember { SnackbarHostState() }

        // Dismissing the current snackbar first matters because showSnackbar queues behind one
        // already shown; the new message then appears at once. The call suspends until dismissal,
        // so it runs in the composition scope rather than in the event handler.
        val showConnectionLost: (Boolean) -> Unit = { onMainScreen ->
            coroutineScope.launch {
                val hostState = if (onMainScreen) errorSnackbarHostState else downloadSnackbarHostState
                hostState.currentSnackbarData?.dismiss()
                // The 10 is a format argument for the connection_lost string.
                hostState.showSnackbar(getString(R.string.connection_lost, 10))
            }
        }

        // Only the listed events are handled here; any other DocumentEvent is ignored.
        ScaffoldHost(documentViewModel.documentEventsFlow) { event ->
            when (event) {
                is DocumentEvent.NavigateBack -> navigateBack()
                is DocumentEvent.ConnectionLost -> showConnectionLost(event.onMainScreen)

                is DocumentEvent.DismissSnackbars -> {
                    errorSnackbarHostState.currentSnackbarData?.dismiss()
                    downloadSnackbarHostState.currentSnackbarData?.dismiss()
                }

                is DocumentEvent.DismissTooltip -> {
                    tooltipState.dismiss()
                }

                is DocumentEvent.ScrollToDocument -> coroutineScope.launch {
                    // animateScrollToItem suspends, hence the launch.
                    lazyListState.animateScrollToItem(event.index)
                }

                is DocumentEvent.DocumentSubmitted -> MessageHelper.show(
                    view,
                    requireContext(),
                    getString(R.string.document_submitted)
                )
                is DocumentEvent.DocumentDeleted -> showDeleteDialog(event.isVideo)
                is DocumentEvent.DocumentsRemoved -> showRemovedDocsDialog(event.removedDocs)
                else -> {}
            }
        }
        // From the list view model's action flow, only ConnectionLost is acted on.
        ScaffoldHost(documentListViewModel.actionFlow) { event ->
            if (event is DocumentEvent.ConnectionLost) {
                showConnectionLost(event.onMainScreen)
            }
        }
        ScaffoldHost(warningModeViewModel.eventFlow) { event ->
            val context = requireContext()
            // Closing the warning dialog reports Dismiss back to the warning view model.
            Dialogs.showWithType(
                event.title,
                event.message,
                context.getString(R.string.okay_btn_txt),
                Dialogs.DialogType.WarningMode,
                context,
            ) { warningModeViewModel.onAction(WarningModeUiAction.Dismiss) }
        }

        // The pager has a fixed count of three pages.
        val pagerState = rememberPagerState { 3 }
        // snapshotFlow emits the current page on start and again only when it changes, so each
        // distinct page is reported once. The key never changes because pagerState is remembered.
        LaunchedEffect(pagerState) {
            snapshotFlow { pagerState.currentPage }
                .collect { page ->
                    onListAction(PagerAction.PageChanged(page))
                }
        }

        BackHandler(enabled = false) {
            if (!(viewState.appBarState.tabsState && viewState.appBarState.errorMessage)) {
                documentViewModel.onAction(BackPressed)
            } else {
                documentViewModel.onAction(BackPressedOnError)
            }
            SelectionHolder.set(null)
        }

        AppTheme {
            // The screen receives 90% of screenSize(), so a size of 800 becomes 720.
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
                        screenSize() * 0.9f,
                    )
                }
            )
        }
    }
}
