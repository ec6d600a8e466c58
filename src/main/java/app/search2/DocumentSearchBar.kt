/*
 * Draws a one-row search bar for a document viewer: a query field, a result counter, a divider,
 * and up and down arrows. The composables keep no state of their own. All data comes in through
 * DocumentUiState, and every user action goes out as a ViewerEvent through onAction. The query
 * text is read from appBarState, while counts and search progress come from appBarCompatState and
 * are judged by the two private extension helpers. Editing the query sends SearchQueryChanged,
 * Enter or the keyboard search action sends StartSearch, and the arrows send SearchArrowClick.
 */
package app.search2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.documents.DocumentAppBarCompatUiState
import app.documents.DocumentUiState
import app.documents.SearchArrowClick
import app.documents.SearchIconClick
import app.documents.SearchQueryChanged
import app.documents.ViewerEvent
import app.theme.AppTheme
import app.ui.components.searchBar

@Composable
fun DocumentSearchBar(
    uiState: DocumentUiState,
    onAction: (ViewerEvent) -> Unit
) {
    // Navigation arrows are only enabled when the search produced results
    val resultFound = uiState.appBarCompatState.isSearchDone() &&
            uiState.appBarCompatState.searchTotalCount != 0
    Box(
        modifier = Modifier
            .padding(4.dp)
            .wrapContentHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // The fixed 56dp height gives the Separator's fillMaxHeight a bounded height to fill.
        Row(
            modifier = Modifier
                .height(56.dp)
                .background(color = Color.White),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight(1f), the input takes whatever width is left after the counter, separator
            // and arrows are measured at their natural size.
            SearchInput(
                uiState = uiState,
                onAction = onAction,
                modifier = Modifier.weight(1f)
            )
            SearchCountText(
                uiState = uiState
            )
            Separator()
            UpArrowButton(onAction = onAction, enabled = resultFound)
            Spacer(modifier = Modifier.width(16.dp))
            DownArrowButton(onAction = onAction, enabled = resultFound)
        }
    }
}

@Composable
private fun SearchInput(
    uiState: DocumentUiState,
    onAction: (ViewerEvent) -> Unit,
    modifier: Modifier
) {
    // The controller can be null, which is why onSearch hides the keyboard through a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    val query = uiState.appBarState.searchTerms
    // The back-button leading icon and the clear action both send SearchIconClick, so the viewer
    // handles them through the same event.
    searchBar(
        value = query,
        modifier = modifier
            .onKeyEvent { keyEvent ->
                when {
                    // Matching only KeyUp means one Enter press starts one search instead of one
                    // for each of key down and key up. Returning true consumes the event. Every
                    // other key returns false, so the text field still receives it.
                    keyEvent.key == Key.Enter &&
                            keyEvent.type == KeyEventType.KeyUp -> {
                        onAction(ViewerEvent.StartSearch.instance)
                        true
                    }

                    else -> false
                }
            }
            .testTag("DocumentSearchInput"),
        backgroundColor = Color.White,
        leadingIcon = {
            DocumentTitleBarBackButton({ _ -> onAction(SearchIconClick.instance) })
        },
        onClear = { onAction(SearchIconClick.instance) },
        onValueChange = { newQuery -> onAction(SearchQueryChanged(newQuery)) },
        onSearch = {
            onAction(ViewerEvent.StartSearch.instance)
            keyboardController?.hide()
        }
    )
}

@Composable
private fun DownArrowButton(
    onAction: (ViewerEvent) -> Unit,
    enabled: Boolean
) {
    // SearchArrowClick(false) is the downward step; UpArrowButton sends true. Its 12dp end padding
    // mirrors the up button's 12dp start padding.
    IconButton(
        onClick = { onAction(SearchArrowClick(false)) },
        modifier = Modifier.padding(end = 12.dp),
        enabled = enabled,
        content = {
            Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null)
        },
    )
}

@Composable
private fun SearchCountText(
    uiState: DocumentUiState
) {
    val totalCount = uiState.appBarCompatState.searchTotalCount
    val currentPosition = uiState.appBarCompatState.searchResultNumber
    // isSearchDone and isLoading are exact negations, so the else branch runs only for a finished
    // search with results. For example, a finished search at position 3 of 12 shows "3/12". A
    // finished search with a total of 0 shows the no-result string. While showBlankCountText or
    // isSearching is set, the counter shows empty.
    val searchPositionText = when {
        // The no-result text needs a finished search with a zero total; while loading the count
        // shows blank.
        uiState.appBarCompatState.isSearchDone() && totalCount == 0 -> {
            stringResource(R.string.no_result_text)
        }
        uiState.appBarCompatState.isLoading() -> {
            ""
        }
        else -> "$currentPosition/$totalCount"
    }
    Text(
        text = searchPositionText,
        modifier = Modifier.padding(end = 30.dp),
        color = AppTheme.colors.onSurface,
    )
}

@Composable
private fun Separator() {
    // The modifier order matters here. Because padding comes before background, the 1dp divider
    // line is inset 8dp from the top and bottom of the 56dp row.
    Spacer(
        Modifier
            .width(1.dp)
            .fillMaxHeight()
            .padding(vertical = 8.dp)
            .background(color = AppTheme.colors.divider)
    )
}

@Composable
private fun UpArrowButton(
    onAction: (ViewerEvent) -> Unit,
    enabled: Boolean
) {
    // Here true marks the upward direction of SearchArrowClick.
    IconButton(
        onClick = { onAction(SearchArrowClick(true)) },
        modifier = Modifier.padding(start = 12.dp),
        enabled = enabled,
        content = {
            Icon(imageVector = Icons.Filled.KeyboardArrowUp, contentDescription = null)
        },
    )
}

/** The search has run on the current text and is over. */
private fun DocumentAppBarCompatUiState.isSearchDone(): Boolean = !showBlankCountText && !isSearching

/** No count is known yet for the current text. */
private fun DocumentAppBarCompatUiState.isLoading(): Boolean = showBlankCountText || isSearching
