/*
 * Draws a fixed-size dialog whose content comes entirely from a CybeLorUiState. Every click,
 * keystroke and dismiss is reported to onAction as a CybeLorEvent, and the composable changes
 * nothing itself, so the caller must update the state for anything on screen to change. When
 * search is active, a search bar and one result list replace the tab row, category bar and pager.
 * The category picker, sort dialog and error dialog appear on top whenever their state flags are
 * set. Tab switching scrolls the caller's pagerState through the caller's coroutineScope, and the
 * preview helper builds sample state with createItemList.
 */
package app.cybelor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.categories.view.CategoryBar
import app.categories.view.selectCategoryDialog
import app.document.DocumentUiData
import app.document.preview.createDocumentUiData
import app.documents.CybeLorEvent
import app.documents.CybeLorUiState
import app.documents.DocumentListUIData
import app.layout.rememberScreenInfo
import app.library.tabs.LibraryTabRow
import app.search.SearchUIData
import app.ui.components.ConfirmDialog
import app.ui.components.searchBar
import commonui.CloseButton
import sort.dialog.SortDialog

/**
 * The outer Box is sized exactly to dimensions. With usePlatformDefaultWidth false, the dialog is
 * not held to the platform's default dialog width, so dimensions can be wider than that.
 */
@Composable
fun CybeLorModal(
    uiState: CybeLorUiState,
    onAction: (CybeLorEvent) -> Unit,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    dimensions: DpSize,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    usePlatformDefaultWidth: Boolean = false
) {
    // A back press or outside tap only emits DismissDialogClick. The dialog stays on screen as
    // long as the caller keeps composing CybeLorModal.
    Dialog(
        onDismissRequest = { onAction(CybeLorEvent.DismissDialogClick) },
        properties = DialogProperties(usePlatformDefaultWidth = usePlatformDefaultWidth),
        content = {
            Box(
                modifier = Modifier
                    .size(dimensions)
                    .clip(shape = RoundedCornerShape(4))
                    .background(color = MaterialTheme.colors.background),
                contentAlignment = Alignment.TopStart
            ) {
                // The close button and snackbar host are later children of the same Box, so they
                // are drawn over this padded column.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Buttons stay enabled while searching, even on the tab that disables them
                    val isEnabled = !(uiState.isOnSecondPage && !uiState.searchUiData.isSearching)
                    // isEnabled is false only when the second page is showing and no search is
                    // active. For example, isOnSecondPage true with isSearching false gives false,
                    // and both true gives true. The title bar gets it as sortEnabled, while the
                    // search icon callback is always wired.
                    CybeLorTitleBar(
                        sortEnabled = isEnabled,
                        onSearchIconClick = { onAction(CybeLorEvent.SearchIconClick) },
                        onSortIconClick = { onAction(CybeLorEvent.SortIconClick) }
                    )

                    // Search mode: the search bar and result list take the place of the tab row,
                    // category bar and pager.
                    if (uiState.searchUiData.isSearching) {
                        // Clearing the field sends SearchIconCloseClick, and each edit sends
                        // SearchForTerm with the whole current text, not just the changed
                        // character.
                        searchBar(
                            value = uiState.searchUiData.searchTerm,
                            modifier = Modifier.padding(
                                start = 20.dp,
                                top = 10.dp,
                                end = 20.dp,
                                bottom = 10.dp
                            ),
                            onClear = {
                                onAction(CybeLorEvent.SearchIconCloseClick)
                            },
                            onValueChange = { onAction(CybeLorEvent.SearchForTerm(it)) }
                        )

                        // Search results come from searchDocuments, not from allDocuments.
                        val documentsToShow = uiState.documentListUiData.searchDocuments
                        val openTabsDocuments = uiState.documentListUiData.openTabsDocuments
                        // Documents already open as tabs are marked by their stationDocumentId.
                        // The list is enabled only while fewer than 10 tabs are open, so 9 open
                        // tabs gives true and 10 gives false. weight(1F) lets the list fill the
                        // remaining height and leaves room for the button below.
                        CybeLorList(
                            documents = documentsToShow,
                            selectedDocIds = openTabsDocuments.map { it.stationDocumentId },
                            searchUIData = uiState.searchUiData,
                            onAction = onAction,
                            isEnabled = openTabsDocuments.count() < 10,
                            modifier = Modifier.weight(1F)
                        )

                    } else {
                        // The tab row shows documentCount, visibleCount and tabCount, and
                        // highlights the pager's currentPage. A tap starts an animated scroll, and
                        // the highlight follows once currentPage changes.
                        LibraryTabRow(
                            libraryCount = uiState.documentCount,
                            readList = uiState.visibleCount,
                            bookmarks = uiState.tabCount,
                            selectedIndex = pagerState.currentPage,
                            onItemSelected = {
                                coroutineScope.launch {
                                    // animateScrollToPage is a suspend function, so it runs in the
                                    // caller's coroutineScope instead of inside the click
                                    // callback.
                                    pagerState.animateScrollToPage(page = it)
                                }
                            },
                            modifier = Modifier
                                .padding(vertical = 16.dp)
                                .fillMaxWidth()
                        )

                        // The category bar is shown only when categories are enabled, and it
                        // shares the same isEnabled rule as the sort icon.
                        if (uiState.categoryUiData.isEnabled) {
                            // The bar reports its boolean as ShowCategoryDialog, and
                            // uiState.isShowingCategoryDialog then decides whether the picker
                            // below is shown.
                            CategoryBar(
                                categoriesLabel = uiState.categoryUiData.categoryNames,
                                selected = uiState.categoryUiData.allSelected,
                                enabled = isEnabled,
                                modifier = Modifier.padding(bottom = 8.dp),
                                onSelected = {
                                    onAction(CybeLorEvent.ShowCategoryDialog(show = it))
                                }
                            )
                        }

                        // The pager gets all three document lists at once and fills the remaining
                        // column height, the same way the search list does.
                        CybeLorViewPager(
                            allDocuments = uiState.documentListUiData.allDocuments,
                            recentDocuments = uiState.documentListUiData.recentDocuments,
                            openTabsDocuments = uiState.documentListUiData.openTabsDocuments,
                            pagerState = pagerState,
                            onAction = onAction,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // The button sits at the bottom in both modes and is always enabled.
                    OpenNewTabsButton(onClick = { onAction(CybeLorEvent.AddTabsClick) })
                }

                // fillMaxWidth followed by wrapContentWidth(End) places the close button in the
                // top-right corner of the Box, over the column.
                CloseButton(
                    onClick = { onAction(CybeLorEvent.DismissDialogClick) },
                    modifier = Modifier
                        .padding(8.dp)
                        .fillMaxWidth()
                        .wrapContentWidth(align = Alignment.End)
                )

                // The snackbar host comes last in the Box, so its snackbars are drawn above the
                // other children.
                SnackbarHost(hostState = snackbarHostState)
            }

            if (uiState.isShowingCategoryDialog) {
                // Each toggle in the picker sends SelectCategory with its key and new state. Done
                // sends ShowCategoryDialog(false) rather than closing the picker directly.
                selectCategoryDialog(
                    categoryUiData = uiState.categoryUiData,
                    onCategorySelected = { key, selected ->
                        onAction(CybeLorEvent.SelectCategory(key = key, toggleOn = selected))
                    },
                    onDone = {
                        onAction(CybeLorEvent.ShowCategoryDialog(show = false))
                    }
                )
            }

            if (uiState.sortDialogUiData.showSortDialog) {
                // Picking an option always sends dismissDialog = false. Dismiss resends the current
                // sortType with dismissDialog = true, so dismissing never changes the sort type.
                SortDialog(
                    currentSortType = uiState.sortDialogUiData.currentSortType,
                    showLastViewedDate = uiState.sortDialogUiData.shouldShowLastViewedTime,
                    showEffectiveDate = uiState.sortDialogUiData.shouldShowEffectiveDate,
                    onSortChange = {
                        onAction(CybeLorEvent.UpdateSortType(sortType = it, dismissDialog = false))
                    },
                    onDismiss = {
                        onAction(CybeLorEvent.UpdateSortType(sortType = uiState.sortDialogUiData.currentSortType, dismissDialog = true))
                    }
                )
            }

            val context = LocalContext.current
            uiState.errorMessage?.let { error ->
                ConfirmDialog(
                    title = error.title.resolve(context),
                    message = error.message.resolve(context),
                    onPrimaryActionClick = {
                        coroutineScope.launch {
                            // A null action is skipped. The action runs in a launched coroutine,
                            // so ResetErrorMessage is sent right away, without waiting for the
                            // action to finish.
                            error.action?.invoke()
                        }
                        onAction(CybeLorEvent.ResetErrorMessage)
                    },
                    onSecondaryActionClick = {
                        onAction(CybeLorEvent.ResetErrorMessage)
                    }
                )
            }
        }
    )
}

/**
 * The test tag lets UI tests find the button.
 */
@Composable
private fun OpenNewTabsButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("OpenNewTabsBtn")
    ) {
        // The label is a fixed string, not a string resource.
        Text(text = "Open New Tabs")
    }
}

/**
 * Builds sample state with 11 library documents, 11 recent documents and 10 search results,
 * starting on page 0. isSearching chooses which of the two layouts is drawn.
 */
@Composable
internal fun CybeLorModalDisabledButtonsPreview(
    isSearching: Boolean
) {
    val searchUiData = SearchUIData(isSearching = isSearching)
    val documentListUiData = DocumentListUIData(
        allDocuments = createItemList(11),
        recentDocuments = createItemList(11),
        searchDocuments = createItemList(10)
    )
    val selectorUiData = CybeLorUiState(
        currentPageIndex = 0,
        searchUiData = searchUiData,
        documentListUiData = documentListUiData
    )
    // The pager has three pages, one for each tab in LibraryTabRow.
    val pagerState = rememberPagerState { 3 }
    // onAction does nothing here, so clicks in the preview never change the state. The preview
    // also turns usePlatformDefaultWidth on.
    CybeLorModal(
        uiState = selectorUiData,
        onAction = { },
        pagerState = pagerState,
        coroutineScope = rememberCoroutineScope(),
        dimensions = rememberScreenInfo(),
        usePlatformDefaultWidth = true
    )
}

/**
 * Builds documents for indices 0 through count - 1, each with createDocumentUiData(index, true). A
 * count of 0 gives an empty list.
 */
internal fun createItemList(count: Int): List<DocumentUiData> =
    List(count) { index -> createDocumentUiData(index, true) }
