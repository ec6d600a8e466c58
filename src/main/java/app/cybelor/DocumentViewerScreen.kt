package app.cybelor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import app.documents.CybeLorUiState
import app.documents.DocumentUiState
import app.documents.NavBackCancel
import app.documents.RecentsPopupUiState
import app.documents.TabClosed
import app.documents.TabSelected
import app.documents.ViewerEvent
import app.functions.ActionCallback
import app.search2.DocumentTitleBar
import app.ui.components.MessageDialog
import app.ui.components.WarningModeBar
import app.warningmode.WarningModeAction
import app.warningmode.WarningModeUiState
import com.velmeria.vault.station_manager.R
import components.documentinfo.DocInfoModal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import r2.DocInfoUiState

/**
 * The title bar, banner, tabs and viewer stack in the Column. The modals and dialogs are emitted
 * after it, so they take no space in that vertical layout.
 */
@Composable
fun DocumentViewerScreen(
    uiState: DocumentUiState,
    tooltipState: TooltipState,
    docInfoUiState: DocInfoUiState,
    onAction: ActionCallback,
    onDocInfoAction: ActionCallback,
    cybeLorUiState: CybeLorUiState,
    cybeLorOnAction: ActionCallback,
    warningModeUiState: WarningModeUiState,
    warningModeOnAction: ActionCallback,
    recentsPopupUiState: RecentsPopupUiState,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    tabsRow: LazyListState,
    navigateBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    containerColor: Color
){
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In full title bar mode the title bar, warning banner and tabs are all left out, and only
        // the viewer stays in the column.
        if (!uiState.appBarCompatState.isFullTitleBar) {
            DocumentTitleBar(
                uiState = uiState,
                onAction = onAction,
                cybeLorOnAction = cybeLorOnAction,
                tooltipState = tooltipState,
                recentsPopupUiState = recentsPopupUiState
            )
            if (warningModeUiState.isShowingBanner) {
                val bannerText = warningModeUiState.bannerText
                // A blank banner text falls back to the default warning description string.
                WarningModeBar(
                    if (bannerText.isBlank()) stringResource(id = R.string.warning_mode_description) else bannerText,
                    onDismiss = { warningModeOnAction(WarningModeAction.Dismiss) })
            }

            // check if tabQTY greater than 1
            // if yes show otherwise do not
            if (uiState.tabsState.tabs.size > 1) {
                DocumentTabsRow(
                    selectedTabIndex = uiState.tabsState.selectedIndex,
                    tabs = uiState.tabsState.tabs,
                    onTabSelected = {
                        onAction(TabSelected(it))
                    },
                    onClose = {
                        onAction(TabClosed(it))
                    },
                    tabsRow = tabsRow
                ) // end document tabs
            }
        }

        // Previews and inspection render without the fragment-hosted viewer.
        if (!LocalInspectionMode.current) {
            DocumentViewer(viewerState = uiState.viewerState)
        }
    }
    // Each modal has its own flag, so several of them can be shown at the same time.
    if (uiState.appBarState.showCybeLor) {
        // Selector actions reach both handlers, the selector's first.
        CybeLorModal(
            cybeLorUiState = cybeLorUiState,
            onAction = {
                cybeLorOnAction(it)
                onAction(it)
            },
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            containerColor = containerColor,
            snackbarHostState = snackbarHostState
        )
    }

    if (uiState.appBarState.showDocInfo) {
        DocInfoModal(
            modalUiState = docInfoUiState,
            onAction = onDocInfoAction,
            snackbarHostState = snackbarHostState
        )
    }

    // This shows the tab-limit dialog. OK navigates back, and Cancel sends NavBackCancel instead.
    if (uiState.appBarState.showOverflowMenu) {
        MessageDialog(
            title = stringResource(id = R.string.tab_limit_exceeded),
            message = stringResource(id = R.string.max_open_tabs_reached),
            positiveAction = stringResource(id = R.string.general_ok),
            negativeAction = stringResource(id = R.string.cancel_action),
            onPositiveAction = navigateBack,
            onNegativeAction = {
                onAction(NavBackCancel)
            }
        )
    }

    // resolve needs a Context, and LocalContext can only be read during composition.
    val errorContext = LocalContext.current
    uiState.errorMessage?.let { errorMessage ->
        MessageDialog(
            title = errorMessage.title.resolve(errorContext),
            message = errorMessage.message.resolve(errorContext),
            positiveAction = stringResource(id = R.string.general_ok),
            onPositiveAction = {
                coroutineScope.launch {
                    // The optional action runs in a launched coroutine. ResetErrorMessage is sent
                    // right after the launch, without waiting for the action to finish.
                    uiState.errorMessage?.action?.let { action ->
                        action.invoke()
                    }
                }

                onAction(ViewerEvent.ResetErrorMessage)
            },
            onNegativeAction = {
                onAction(ViewerEvent.ResetErrorMessage)
            }
        )
    }
}
