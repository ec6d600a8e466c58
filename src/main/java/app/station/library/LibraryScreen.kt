/*
 * Draws the station library screen from the library and document-info states it is given, and
 * sends every user choice back as a LibraryAction or DocInfoAction rather than changing any state
 * itself. A header comes first, then either the search result list or a two-page pager. Dialogs
 * are layered on top, each chosen by a flag or a non-null field in the library state. One
 * remembered pager state and one coroutine scope are shared by the header, the pager and the error
 * dialog.
 */
package app.station.library

import app.theme.AppTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoUiState
import app.documents3.LibraryAction
import app.documents3.LibraryUiState
import libraryheader.AdminModeDialog
import app.library.header.LibraryHeader
import app.doclist.view.DocumentList
import app.doclist.view.LibraryViewPager
import app.categories.view.selectCategoryDialog
import sort.dialog.SortDialog
import components.documentinfo.DocInfoModal
import common.MessageDialog

/**
 * Both callbacks default to empty lambdas, so a caller that leaves them out gets a screen whose
 * clicks and page changes do nothing.
 */
@Composable
fun LibraryScreen(
    libraryUIState: LibraryUiState,
    docInfoUiState: DocInfoUiState,
    stationName: String,
    onEvent: (LibraryAction) -> Unit = {},
    onDocInfoAction: (DocInfoAction) -> Unit = {},
) {
    val context = LocalContext.current
    // The page count is fixed at 2 to match the two document lists, all and recent, that are
    // handed to LibraryViewPager below.
    val pagerState = rememberPagerState(
        initialPage = 0,
        initialPageOffsetFraction = 0f,
        pageCount = { 2 },
    )
    // This scope is tied to the composition, so work launched in it, such as an error's pending
    // action, is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The effect is keyed on the remembered pager state, so the collector starts once.
    // snapshotFlow emits the first page at once and then only on a change, so SelectPage(0) is
    // sent on entry and later for each swipe or programmatic page change.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }
            .collect { page -> onEvent(LibraryAction.SelectPage(page)) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
            .padding(0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LibraryHeader(
            libraryUiState = libraryUIState,
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            stationName = stationName,
            warningModeBarUiData = libraryUIState.warningModeBarUiData,
            onAction = onEvent,
        )
        Spacer(modifier = Modifier.height(15.dp))

        // Show search results or pager based on search state
        if (libraryUIState.searchUIData.isSearching) {
            // The pager state is remembered above this branch, so the current page survives while
            // search results replace the pager.
            DocumentList(
                documents = libraryUIState.documentListUIData.searchDocuments,
                searchUiData = libraryUIState.searchUIData,
                modifier = Modifier.fillMaxSize(),
                onSelectDocument = { document ->
                    onEvent(LibraryAction.SelectDocumentClick(document))
                },
                onClickErrorIcon = { errorMsg ->
                    onEvent(LibraryAction.ErrorIconClick(errorMsg))
                },
                onClickInfoIcon = { docId ->
                    onEvent(LibraryAction.InfoIconClick(docId))
                },
            )
        } else {
            LibraryViewPager(
                allDocuments = libraryUIState.documentListUIData.allDocuments,
                recentDocuments = libraryUIState.documentListUIData.recentDocuments,
                pagerState = pagerState,
                onAction = onEvent,
            )
        }
    }

    // Closing the category dialog is only a request: onDone sends ShowCategoryDialog(false), and
    // the dialog stays until the state's flag turns false.
    if (libraryUIState.isShowingCategoryDialog) {
        selectCategoryDialog(
            categoryUiData = libraryUIState.categoryUiData,
            onCategorySelected = { key, toggleOn ->
                onEvent(LibraryAction.SelectCategory(key, toggleOn))
            },
            onDone = {
                onEvent(LibraryAction.ShowCategoryDialog(false))
            },
        )
    }

    if (libraryUIState.isShowingAdminModeDialog) {
        AdminModeDialog(onEvent)
    }

    if (libraryUIState.sortDialogUiData.showSortDialog) {
        // The boolean tells a choice from a dismissal. Picking sort S sends UpdateSortType(S,
        // false). Dismissing while sort X is current resends X with true, so the sort itself does
        // not change.
        SortDialog(
            currentSortType = libraryUIState.sortDialogUiData.currentSortType,
            showLastViewedDate = libraryUIState.sortDialogUiData.shouldShowLastViewedTime,
            showEffectiveDate = libraryUIState.sortDialogUiData.shouldShowEffectiveDate,
            onSortChange = { sort -> onEvent(LibraryAction.UpdateSortType(sort, false)) },
            onDismiss = { onEvent(LibraryAction.UpdateSortType(libraryUIState.sortDialogUiData.currentSortType, true)) },
        )
    }

    // Whether the modal shows is decided by the library state, but its content comes from the
    // separate docInfoUiState, and its actions go to onDocInfoAction.
    if (libraryUIState.docInfoModalData != null) {
        DocInfoModal(
            uiState = docInfoUiState,
            onAction = onDocInfoAction,
        )
    }

    if (libraryUIState.errorMessage != null) {
        val msgText = libraryUIState.errorMessage.message.resolve(context)
        val actionLabel = context.getString(android.R.string.ok)
        MessageDialog(
            message = msgText,
            action = actionLabel,
            onClick = {
                // Run the error's pending action, then clear the error
                coroutineScope.launch {
                    // The pending action runs in a launched coroutine, so ResetErrorMessage is
                    // sent before it may have finished. Dismissing the dialog clears the error
                    // without running the action.
                    libraryUIState.errorMessage.action?.invoke()
                }
                onEvent(LibraryAction.ResetErrorMessage)
            },
            onDismiss = { onEvent(LibraryAction.ResetErrorMessage) },
        )
    }
}
