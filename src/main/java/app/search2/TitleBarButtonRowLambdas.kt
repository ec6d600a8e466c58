/*
 * Holds composable lambdas that either draw one vector drawable icon or render
 * DocumentTitleBarButtonRow with a hard-coded DocumentUiState. The row variants differ only in
 * which state pieces they set: tab count, app bar compat search and thumbnail, app bar flags,
 * recents documents and tooltip state. Everything else is left at the constructors' defaults. Each
 * lambda builds its state objects fresh on every invocation, so none shares state with another.
 */
package app.search2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.documents.DocumentAppBarCompatUiState
import app.documents.DocumentAppBarUiState
import app.documents.DocumentTabUiData
import app.documents.DocumentTabsUiState
import app.documents.DocumentUiState
import app.documents.RecentsPopupUiState
import app.document.DocumentUiData
import app.document.preview.createDocumentUiData
import com.velmeria.vault.station_manager.R

/**
 * As an object, its properties are initialized once on first access and are then read as plain
 * values.
 */
object TitleBarButtonRowLambdas {
    /**
     * Each icon lambda loads its drawable through vectorResource, so it must run inside
     * composition. contentDescription is null, which leaves the icon without an accessibility
     * label.
     */
    val titleBarIcon1: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.icon_back),
            contentDescription = null,
        )
    }

    val titleBarIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_document_select_all),
            contentDescription = null,
        )
    }

    val titleBarIcon3: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_document_search_and_thumbnail),
            contentDescription = null,
        )
    }

    val titleBarIcon4: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_document_options),
            contentDescription = null,
        )
    }

    /**
     * This is the fullest single-tab setup: the app bar names a current document with isVideo set,
     * compat search and thumbnail is on, and recents holds one default DocumentUiData.
     */
    val titleOnlyButton: @Composable () -> Unit = {
        DocumentTitleBarButtonRow(
            uiState = DocumentUiState(
                isDocSelectorInitialized = true,
                appBarState = DocumentAppBarUiState(
                    currentDocument = DocumentUiData(isVideo = true),
                ),
                tabsState = DocumentTabsUiState(
                    tabs = listOf(DocumentTabUiData(stationDocId = "1", title = "Title", false)),
                ),
                appBarCompatState = DocumentAppBarCompatUiState(isSearchAndThumbnailEnabled = true),
            ),
            modifier = Modifier.Companion.height(40.dp),
            recentsState = RecentsPopupUiState(documents = listOf(DocumentUiData())),
        )
    }

    /**
     * Uses the same tab and recents as titleOnlyButton, but leaves appBarState and
     * appBarCompatState at their defaults, so search and thumbnail is not explicitly enabled here.
     */
    val titleOnlyButtonNoIcon: @Composable () -> Unit = {
        DocumentTitleBarButtonRow(
            uiState = DocumentUiState(
                isDocSelectorInitialized = true,
                tabsState = DocumentTabsUiState(
                    tabs = listOf(DocumentTabUiData(stationDocId = "1", title = "Title", false)),
                ),
            ),
            modifier = Modifier.Companion.height(40.dp),
            recentsState = RecentsPopupUiState(documents = listOf(DocumentUiData())),
        )
    }

    /**
     * Enables search and thumbnail but passes no recentsState, so the row's own default for that
     * parameter applies.
     */
    val titleButton: @Composable () -> Unit = {
        DocumentTitleBarButtonRow(
            uiState = DocumentUiState(
                isDocSelectorInitialized = true,
                tabsState = DocumentTabsUiState(
                    tabs = listOf(DocumentTabUiData(stationDocId = "1", title = "Title", false)),
                ),
                appBarCompatState = DocumentAppBarCompatUiState(isSearchAndThumbnailEnabled = true)
            ),
            modifier = Modifier.Companion.height(40.dp),
        )
    }

    /**
     * The two tabs share the title "Title" and differ only by stationDocId "1" and "2", so
     * anything keyed on the id sees two distinct entries.
     */
    val twoTitleButtons: @Composable () -> Unit = {
        DocumentTitleBarButtonRow(
            uiState = DocumentUiState(
                isDocSelectorInitialized = true,
                tabsState = DocumentTabsUiState(
                    tabs = listOf(
                        DocumentTabUiData(stationDocId = "1", title = "Title", false),
                        DocumentTabUiData(stationDocId = "2", title = "Title", false),
                    ),
                ),
                appBarCompatState = DocumentAppBarCompatUiState(isSearchAndThumbnailEnabled = true)
            ),
            modifier = Modifier.Companion.height(40.dp),
        )
    }

    /**
     * Differs from titleButton only in that isShowingNavBackAlert is true in appBarState.
     */
    val titleButtonWithOptions: @Composable () -> Unit = {
        DocumentTitleBarButtonRow(
            uiState = DocumentUiState(
                isDocSelectorInitialized = true,
                appBarState = DocumentAppBarUiState(isShowingNavBackAlert = true),
                tabsState = DocumentTabsUiState(
                    tabs = listOf(DocumentTabUiData(stationDocId = "1", title = "Title", false)),
                ),
                appBarCompatState = DocumentAppBarCompatUiState(isSearchAndThumbnailEnabled = true),
            ),
            modifier = Modifier.Companion.height(40.dp),
        )
    }

    /**
     * The Box is 700 by 300 dp, and the start padding is applied inside that size. The row is
     * therefore placed at the top-start of a 500 by 300 dp area, 200 dp in from the start edge.
     */
    val tooltipButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier.Companion.width(700.dp).height(300.dp).padding(start = 200.dp),
            contentAlignment = Alignment.Companion.TopStart,
        ) {
            // TooltipState(true) is built inside the lambda without remember, so each
            // recomposition creates a fresh state that again starts visible. Recents gets two
            // entries from createDocumentUiData with arguments 1 and 2.
            DocumentTitleBarButtonRow(
                uiState = DocumentUiState(
                    isDocSelectorInitialized = true,
                    tabsState = DocumentTabsUiState(
                        tabs = listOf(DocumentTabUiData(stationDocId = "1", title = "Title", false)),
                    ),
                    appBarCompatState = DocumentAppBarCompatUiState(isSearchAndThumbnailEnabled = true),
                ),
                modifier = Modifier.Companion.height(40.dp),
                // Tooltip starts out visible
                tooltipState = TooltipState(true),
                recentsState = RecentsPopupUiState(
                    documents = listOf(
                        createDocumentUiData(1, true),
                        createDocumentUiData(2, true),
                    )
                ),
            )
        }
    }
}
