/*
 * Lays out the document viewer screen as a column: a header, then the document itself. The header
 * holds the title bar, an optional warning-mode banner and the tab row. Modal sheets and dialogs
 * are composed after the column, each shown only while its flag in the app bar state is set, or
 * while an error message is present. The screen keeps no state of its own: it reads the ui state
 * objects passed in, and every user action goes out through the given callbacks as events.
 */
package app.cybelor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import app.documents.CybeLorUiState
import app.documents.DocumentUiState
import app.documents.NavBackCancel
import app.documents.RecentsPopupUiState
import app.documents.TabClosed
import app.documents.TabSelected
import app.documents.ViewerEvent
import app.search2.DocumentTitleBar
import app.ui.components.ConfirmDialog
import app.ui.components.WarningModeBar
import app.warningmode.WarningModeUiAction
import app.warningmode.WarningModeUiState
import com.velmeria.vault.station_manager.R
import components.documentinfo.DocInfoModal
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DocumentViewerScreen(
    uiState: DocumentUiState,
    tooltipState: TooltipState,
    docInfoUiState: DocInfoUiState,
    onAction: (ViewerEvent) -> Unit,
    onDocInfoAction: (DocInfoAction) -> Unit,
    cybeLorUiState: CybeLorUiState,
    cybeLorOnAction: (ViewerEvent) -> Unit,
    warningModeUiState: WarningModeUiState,
    warningModeOnAction: (WarningModeUiAction) -> Unit,
    recentsPopupUiState: RecentsPopupUiState,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    tabsRow: LazyListState,
    navigateBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    dimensions: DpSize
){
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In full-screen mode the whole header is skipped, including title bar, banner and tabs,
        // so the viewer is the only child left in the column.
        if (!uiState.appBarCompatState.isFullScreen) {
            DocumentTitleBar(
                uiState = uiState,
                onAction = onAction,
                onSelectorUiAction = cybeLorOnAction,
                tooltipState = tooltipState,
                recentsPopupUiState = recentsPopupUiState
            )
            if (warningModeUiState.isShowingBanner) {
                val bannerText = warningModeUiState.bannerText
                // A blank banner text falls back to the generic warning-mode description from
                // resources.
                WarningModeBar(
                    if (bannerText.isBlank()) stringResource(id = R.string.warning_mode_description) else bannerText,
                    onClick = { warningModeOnAction(WarningModeUiAction.Dismiss) })
            }

            // check if tabQTY greater than 1
            // if yes show otherwise do not
            if (uiState.tabsState.tabs.size > 1) {
                // Tab clicks and close clicks are wrapped as TabSelected and TabClosed events. The
                // caller owns the LazyListState, so the row's scroll position survives
                // recomposition of this screen.
                DocumentTabsRow(
                    selectedIndex = uiState.tabsState.selectedIndex,
                    documentList = uiState.tabsState.tabs,
                    onTabClick = {
                        onAction(TabSelected(it))
                    },
                    onCloseButtonClick = {
                        onAction(TabClosed(it))
                    },
                    listState = tabsRow
                ) // end document tabs
            }
        }

        // The viewer hosts Android fragments, so it is left out when LocalInspectionMode is true,
        // as in previews, which then show only the header.
        if (!LocalInspectionMode.current) {
            DocumentViewer(viewerState = uiState.viewerState)
        }
    }
    // These overlays are composed after the Column rather than inside it. Events from the
    // multi-tab modal are sent to both the selector handler and the screen handler.
    if (uiState.appBarState.isShowingMultiTabs) {
        CybeLorModal(
            uiState = cybeLorUiState,
            onAction = {
                cybeLorOnAction(it)
                onAction(it)
            },
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            dimensions = dimensions,
            snackbarHostState = snackbarHostState
        )
    }

    if (uiState.appBarState.isShowingDocumentInfo) {
        DocInfoModal(
            uiState = docInfoUiState,
            onAction = onDocInfoAction,
            snackbarHostState = snackbarHostState
        )
    }

    // OK on this alert calls navigateBack directly. Cancel only sends a NavBackCancel event.
    if (uiState.appBarState.isShowingNavBackAlert) {
        ConfirmDialog(
            title = stringResource(id = R.string.tab_limit_exceeded),
            message = stringResource(id = R.string.max_open_tabs_reached),
            primaryButtonText = stringResource(id = R.string.general_ok),
            secondaryButtonText = stringResource(id = R.string.cancel_action),
            onPrimaryActionClick = navigateBack,
            onSecondaryActionClick = {
                onAction(NavBackCancel.instance)
            }
        )
    }

    // The context is read here to resolve the error title and message texts.
    val errorContext = LocalContext.current
    // Both buttons send ResetErrorMessage. Only the primary button also runs the message's
    // optional action, and it does so in a launched coroutine, so the reset event is sent without
    // waiting for that action to finish.
    uiState.errorMessage?.let { errorMessage ->
        ConfirmDialog(
            title = errorMessage.title.resolve(errorContext),
            message = errorMessage.message.resolve(errorContext),
            primaryButtonText = stringResource(id = R.string.general_ok),
            onPrimaryActionClick = {
                coroutineScope.launch {
                    // This reads errorMessage again from the uiState captured by this lambda, so a
                    // message without an action runs nothing.
                    uiState.errorMessage?.action?.let { action ->
                        action.invoke()
                    }
                }

                onAction(ViewerEvent.ResetErrorMessage.instance)
            },
            onSecondaryActionClick = {
                onAction(ViewerEvent.ResetErrorMessage.instance)
            }
        )
    }
}
