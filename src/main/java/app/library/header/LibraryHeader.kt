package app.library.header

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmeria.vault.station_manager.R
import app.categories.view.CategoryBar
import app.documents3.LibraryAction
import app.documents3.LibraryActionType
import app.documents3.LibraryUiState
import app.documents3.SyncInfoUIData
import app.library.tabs.LibraryTabRow
import app.search.SearchUIData
import app.theme.AppTheme
import app.ui.components.ErrorIcon
import app.ui.components.TitleBar
import app.ui.components.TitleBarAction
import app.ui.components.WarningModeBar
import app.ui.components.WarningModeBarUiData
import app.ui.components.searchBar
import app.ui.support.withTestTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The top section of the Library screen content. The top section includes the following
 * top-to-bottom:
 * - Title bar
 * - Station name
 * - Search bar (if search is active)
 * - Tabs and overall/sync status (if search is not active)
 * - Category bar (if enabled and search is not active)
 * - Warning mode bar (if shown)
 *
 * @param libraryUiState The state of the library UI.
 * @param pagerState Encapsulates the state of the tab rows.
 * @param coroutineScope Used to launch the scrolling of the pagerState when a tab is clicked.
 * @param stationName The description of the current station, shown below the title bar.
 * @param warningModeBarUiData The data to show in the warning-mode-bar, if any.
 * @param onAction The action-callback for actions which can be performed from this header.
 */
@Composable
internal fun LibraryHeader(
    libraryUiState: LibraryUiState,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    stationName: String,
    warningModeBarUiData: WarningModeBarUiData,
    onAction: (LibraryAction) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        LibraryTitleBar(
            onAction = onAction
        )

        Spacer(modifier = Modifier.height(15.dp))

        LibraryStationName(
            modifier = Modifier.padding(horizontal = 20.dp),
            stationName = stationName
        )

        Spacer(modifier = Modifier.height(10.dp))

        // This renders nothing unless search is active. The same isSearching flag gates the tabs
        // below, so exactly one of the search bar or the tabs row is shown.
        LibrarySearchBar(
            searchUiData = libraryUiState.searchUIData,
            onSearchTermChanged = libraryUiState.searchUIData.searchTermUpdated
        )

        // The rest of the UI elements shown depend on whether search is enabled.
        if (!libraryUiState.searchUIData.isSearching) {
            // The tab counts are the sizes of the current all-documents and recent lists, so they
            // follow whatever list the UI state holds.
            LibraryTabsSyncStatusRow(
                modifier = Modifier.padding(horizontal = 20.dp),
                syncInfoUiData = libraryUiState.syncInfoUIData,
                coroutineScope = coroutineScope,
                documentCount = libraryUiState.documentListUIData.allDocuments.size,
                folderCount = libraryUiState.documentListUIData.recentDocuments.size,
                pagerState = pagerState,
                onAction = onAction
            )

            Spacer(modifier = Modifier.height(15.dp))

            // The category bar needs both conditions: search is inactive and the category is
            // marked visible.
            if (libraryUiState.categoryUiData.isEnabled) {
                CategoryBar(
                    modifier = Modifier.padding(start = 20.dp),
                    categoriesLabel = libraryUiState.categoryUiData.categoryNames,
                    selected = libraryUiState.categoryUiData.allSelected,
                    enabled = libraryUiState.categoryUiData.isEnabled,
                    onSelected = { isLongTap ->
                        onAction(LibraryAction.ShowCategoryDialog(isLongTap))
                    }
                )
            }
        }

        // The warning bar sits outside the search branch, so it shows whether or not search is
        // active.
        if (warningModeBarUiData.showWarningModeBar) {
            WarningModeBar(
                text = warningModeBarUiData.bannerText.ifBlank {
                    // A blank or whitespace-only banner text falls back to the generic message, so
                    // the bar is never shown empty.
                    stringResource(R.string.error_proceed_message)
                },
                onClick = {
                    onAction(LibraryAction.WarningModeBarClick)
                }
            )
        }
    }
}

/**
 * @param searchUiData The state of the search bar. This is assumed to include the search term
 *    already set.
 * @param onSearchTermChanged An action that will be activated whenever the search term is
 * 	  changed
 */
@Composable
private fun LibrarySearchBar(
    searchUiData: SearchUIData,
    onSearchTermChanged: (String) -> Unit
) {
    if (searchUiData.isSearching) {
        searchBar(
            value = searchUiData.searchTerm,
            modifier = Modifier.padding(horizontal = 20.dp),
            onClear = searchUiData.onDone,
            onValueChange = onSearchTermChanged
        )
    }
}

/**
 * @param stationName The name of the current station (plus details about the station), formatted
 *   in a convenient form.
 * @param modifier [Modifier] to apply to this Composable
 */
@Composable
private fun LibraryStationName(
    stationName: String,
    modifier: Modifier = Modifier
) {
    // Long station names stay on one line and end in an ellipsis instead of wrapping, which keeps
    // the header height fixed at 48sp text.
    Text(
        text = stationName,
        style = AppTheme.typography.title.copy(fontSize = 48.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
    )
}

/**
 * @param syncInfoUiData Information about the current sync status.
 * @param pagerState Handles the state of the pager that tracks the different tabs.
 * @param modifier [Modifier] to apply to this Composable
 * @param onAction The action callback for actions which can be performed from this header.
 */
@Composable
private fun LibraryTabsSyncStatusRow(
    syncInfoUiData: SyncInfoUIData,
    coroutineScope: CoroutineScope,
    documentCount: Int,
    folderCount: Int,
    pagerState: PagerState,
    onAction: (LibraryAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without keys, remember builds this handler once and keeps the coroutineScope and pagerState
    // from the first composition, so callers must keep passing the same instances.
    val tabClickHandler: (Int) -> Unit = remember {
        { page ->
            coroutineScope.launch {
                // animateScrollToPage suspends until the animation ends, so it needs a coroutine
                // and cannot run straight from the click.
                pagerState.animateScrollToPage(page)
            }
        }
    }

    // The row fills the width so the weighted status text can push the icons to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The tabs come first, with the sync status next to them.
        // The width of these tabs is limited.
        LibraryTabRow(
            documentCount,
            folderCount,
            null,
            pagerState.currentPage,
            tabClickHandler,
            Modifier
                .width(400.dp)
                .wrapContentHeight()
        )

        // With fill set to true, the status text takes all width left after the fixed 400dp tab
        // row, the spacers and the icons. End alignment keeps it against the icons.
        Text(
            modifier = Modifier
                .weight(1f, true)
                .align(Alignment.CenterVertically),
            color = AppTheme.colors.secondaryText,
            text = syncInfoUiData.syncStatusMessage,
            style = AppTheme.typography.subtitle,
            textAlign = TextAlign.End
        )

        Spacer(modifier = Modifier.width(20.dp))

        // A null error list counts as no errors. Errors from the last result stay hidden while a
        // new sync runs, so the icon never shows next to the progress indicator.
        if (!syncInfoUiData.syncResult.errors.isNullOrEmpty() && !syncInfoUiData.syncInProgress) {
            ErrorIcon(
                onClick = {
                    syncInfoUiData.showSyncErrorDialog(true)
                },
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .withTestTag("SyncErrorIcon")
            )

            Spacer(modifier = Modifier.width(20.dp))
        }

        SyncIcon(
            showProgress = syncInfoUiData.syncInProgress,
            onAction = onAction,
            modifier = Modifier.align(Alignment.CenterVertically)
        )
    }
}

/**
 * The title bar at the top of the library screen.
 *
 * @param onAction The action callback used by this Composable.
 *
 */
@Composable
private fun LibraryTitleBar(
    onAction: (LibraryAction) -> Unit
) {
    // Each action carries the index of its LibraryActionType. The title bar reports that index
    // back, and it is wrapped in TitleBarItemClick below.
    val titleBarActions = listOf(
        TitleBarAction(
            iconResId = R.drawable.ic_search,
            description = "Search",
            index = LibraryActionType.SEARCH_ACTION.index
        ),
        TitleBarAction(
            iconResId = R.drawable.ic_sort20x24,
            description = "Sort",
            index = LibraryActionType.SORT_ACTION.index
        ),
        TitleBarAction(
            iconResId = R.drawable.ic_settings_scanner,
            description = "Scan",
            index = LibraryActionType.SCAN_ACTION.index
        ),
        TitleBarAction(
            iconResId = R.drawable.ic_admin_mode,
            description = "Admin Mode",
            index = LibraryActionType.ADMIN_MODE_ACTION.index
        )
    )

    TitleBar(
        // No title is shown.
        title = "",
        onBackClick = {},
        actionList = titleBarActions,
        onActionClick = { actionIndex ->
            // The title bar reports the id of the clicked action.
            onAction(LibraryAction.TitleBarItemClick(actionIndex))
        },
        navigationIcon = R.drawable.ic_menu
    )
}

/**
 * Shows the sync icon (top right).
 */
@Composable
private fun SyncIcon(
    showProgress: Boolean,
    onAction: (LibraryAction) -> Unit,
    modifier: Modifier
) {
    // While the sync is in progress, the sync button changes to a progress bar.
    if (showProgress) {
        // The indicator uses the same 40dp size as the sync image, so swapping between them does
        // not shift the rest of the row.
        CircularProgressIndicator(
            modifier = modifier
                .size(40.dp)
                .withTestTag("SyncLoadingIcon")
        )
    } else {
        Image(
            modifier = modifier
                .size(40.dp)
                .withTestTag("ReloadIcon")
                .clickable(
                    onClick = { onAction(LibraryAction.RefreshClick) }
                ),
            imageVector = ImageVector.vectorResource(R.drawable.ic_sync),
            contentDescription = null
        )
    }
}
