/*
 * Draws the document viewer's top bar, choosing between a search bar and a title bar from the
 * app-bar state's isSearchOpen flag. With search closed, it shows the current document's name and
 * version, a back button and a button row. Events from the back button and the search bar go up
 * through onAction. The button row gets onAction for its actions and onSelectorUiAction for
 * dismissals. The tooltip and recents-popup state are passed straight through to the button row,
 * so the caller owns and remembers them.
 */
package app.search2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.documents.DocumentUiState
import app.documents.RecentsPopupUiState
import app.documents.ViewerEvent
import app.theme.AppTheme

@Composable
public fun DocumentTitleBar(
    uiState: DocumentUiState,
    onAction: (ViewerEvent) -> Unit,
    onSelectorUiAction: (ViewerEvent) -> Unit,
    tooltipState: TooltipState,
    recentsPopupUiState: RecentsPopupUiState
) {
    // The background colour reads the same isSearchOpen flag as the content below, so the colour
    // and the bar that is shown always switch together.
    val appBarBackgroundColor: Color = if (uiState.appBarState.isSearchOpen) {
        AppTheme.colors.searchBarBackground
    } else {
        AppTheme.colors.titleBarBackground
    }

    Box(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .padding(4.dp)
            .height(64.dp)
            .background(appBarBackgroundColor)
    ) {
        if (uiState.appBarState.isSearchOpen) {
            DocumentSearchBar(uiState, onAction)
        } else {
            // Zero elevation draws no shadow under the title bar.
            TopAppBar(
                backgroundColor = MaterialTheme.colors.background,
                contentColor = MaterialTheme.colors.primary,
                elevation = 0.dp,
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                        // on its single line, so the version label after it stays visible. A short
                        // name keeps only its natural width.
                        Text(
                            text = uiState.appBarState.currentDocument.name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false),
                            color = MaterialTheme.colors.onPrimary
                        )

                        Spacer(modifier = Modifier.width(4.dp))

                        // Builds the label from the document's major and minor fields, so major 2
                        // and minor 5 read as (v2.5).
                        Text(
                            text = "(v${uiState.appBarState.currentDocument.major}.${uiState.appBarState.currentDocument.minor})",
                            color = MaterialTheme.colors.onPrimary,
                            maxLines = 1,
                        )
                        // Trailing space keeps the version label apart from the action buttons.
                        Spacer(modifier = Modifier.width(16.dp))
                    }
                },
                navigationIcon = {
                    DocumentTitleBarBackButton(onAction = onAction)
                },
                actions = {
                    DocumentTitleBarButtonRow(
                        uiState = uiState,
                        onAction = onAction,
                        onDismiss = onSelectorUiAction,
                        tooltipState = tooltipState,
                        recentsState = recentsPopupUiState
                    )
                }
            )
        }
    }
}
