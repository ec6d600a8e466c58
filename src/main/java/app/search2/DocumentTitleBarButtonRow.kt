/*
 * Builds the row of title-bar icon buttons for a document viewer in Jetpack Compose, showing
 * search, thumbnail, recents, multi-tab and info buttons depending on flags in DocumentUiState.
 * Each button's click becomes a ViewerEvent passed to the caller's onAction callback. The recents
 * button instead opens a tooltip popup that lists recent documents. That popup shares one
 * TooltipState with the row, whose visibility also dims the row's icons. Thumbnail view hides
 * every button except thumbnail and info.
 */
package app.search2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.documents.DocumentInfoIconClick
import app.documents.DocumentUiState
import app.documents.MultiTabsIconClick
import app.documents.RecentsPopupUiState
import app.documents.SearchIconClick
import app.documents.ThumbnailIconClick
import app.documents.ViewerEvent
import app.cybelor.RecentsList
import commonui.SMTooltipBox
import com.velmeria.vault.station_manager.R
import kotlinx.coroutines.launch

/**
 * Lays out the title-bar buttons left to right and turns clicks into ViewerEvents. The
 * tooltipState and recentsState defaults let the row be used without a recents popup wired in.
 */
@Composable
public fun DocumentTitleBarButtonRow(
    uiState: DocumentUiState,
    modifier: Modifier = Modifier,
    onAction: (ViewerEvent) -> Unit = {},
    onDismiss: (ViewerEvent) -> Unit = {},
    tooltipState: TooltipState = rememberTooltipState(),
    recentsState: RecentsPopupUiState = RecentsPopupUiState(),
) {
    // Forces full content alpha so enabled icons draw fully opaque; IconButton still substitutes
    // its own disabled alpha when a button is disabled.
    CompositionLocalProvider(
        LocalContentAlpha provides 1.0f,
    ) {
        // Needed because TooltipState.show() is a suspend function and cannot be called directly
        // from a click lambda.
        val scope = rememberCoroutineScope()
        val hasAppBarState = uiState.appBarCompatState.isSearchAndThumbnailEnabled
        val multipleTabs = uiState.tabsState.tabs.size == 0X1
        // While the recents tooltip is open, every icon that uses this modifier drops to half
        // opacity, so the popup stands out.
        val modifierForIcon: Modifier = modifier
            .size(dimensionResource(R.dimen.icon_size))
            .alpha(if (tooltipState.isVisible) 0.5f else 1f)

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val modifierFor: Modifier =
                if (uiState.appBarCompatState.isSearchAndThumbnailEnabled) modifierForIcon
                else modifier
                    .size(dimensionResource(R.dimen.icon_size))
                    .alpha(0.5f)

            // Search is offered only when the compat flag allows it and the viewer is not already
            // showing thumbnails.
            if (hasAppBarState && !uiState.appBarState.isThumbnailView) {
                SearchButton(
                    onClick = {
                        onAction(SearchIconClick.instance)
                    },

                    modifier = modifierFor.testTag("DocSearchIcon")
                )
            }
            if (hasAppBarState) {
                // The thumbnail button stays visible in thumbnail view; its selected state swaps
                // the icon so it acts as the toggle back.
                ThumbnailButton(
                    enabled = uiState.appBarCompatState.isSearchAndThumbnailEnabled,
                    selected = uiState.appBarState.isThumbnailView,
                    onClick = { onAction(ThumbnailIconClick.instance) },
                    modifier = modifierForIcon.testTag("DocThumbnailIcon")
                )
            }
            if (multipleTabs && !uiState.appBarState.isThumbnailView) {
                // Clicking only opens the popup and sends no event itself. Events come from
                // RecentsList through onAction. The button stays disabled until the document
                // selector is initialized and there is at least one recent document.
                RecentsButtonWithTooltip(
                    onClick = { scope.launch { tooltipState.show() } },
                    enabled = uiState.isDocSelectorInitialized && !recentsState.documents.isEmpty(),
                    tooltipState = tooltipState,
                    recentsState = recentsState,
                    onAction = onAction,
                    modifier = modifierForIcon.testTag("DocRecentIcon"),
                )
            }
            if (!uiState.appBarState.isThumbnailView) {
                // The same event goes first to onAction and then to onDismiss, so the caller can
                // both open tabs and close whatever surface hosts this row.
                MultiTabButton(
                    onClick = {
                        onAction(MultiTabsIconClick.instance)
                        onDismiss(MultiTabsIconClick.instance)
                    },
                    enabled = uiState.isDocSelectorInitialized,
                    modifier = modifierForIcon.testTag("MultiTabIcon")
                )
            }
            // Info is the one button shown in every state, though it stays disabled until the
            // document selector is initialized.
            InfoButton(
                onClick = { onAction(DocumentInfoIconClick.instance) },
                enabled = uiState.isDocSelectorInitialized,
                modifier = modifierForIcon.testTag("DocInfoIcon")
            )
        }
    }
}

@Composable
private fun InfoButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Info Button
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = CloseIcons.info()
    )
}

@Composable
private fun MultiTabButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // MultiTab button
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = CloseIcons.multiTab()
    )
}

@Composable
private fun RecentsButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Recents
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        content = CloseIcons.recents()
    )

}

@Composable
private fun RecentsButtonWithTooltip(
    onClick: () -> Unit,
    enabled: Boolean,
    tooltipState: TooltipState,
    recentsState: RecentsPopupUiState,
    onAction: (ViewerEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Caps the popup at 80% of the screen height in dp; for example, an 800dp-tall screen allows
    // at most 640dp.
    val screenHeight: Float = (LocalConfiguration.current.screenHeightDp * 0.8).toFloat()

    // The popup is 600dp wide and grows with its content up to the height cap, so long recents
    // lists stay within the screen.
    SMTooltipBox(
        tooltipState = tooltipState,
        modifier = Modifier
            .width(600.dp)
            .heightIn(min = 0.dp, max = screenHeight.dp)
            .wrapContentHeight(),
        tooltipContent = {
            RecentsList(
                uiState = recentsState,
                onAction = onAction
            )
        },
        tooltipBoxContent = {
            Box(
                modifier = Modifier.fillMaxHeight(),
                contentAlignment = Alignment.CenterStart
            ) {
                // The caller's modifier, which carries the size, alpha and test tag, goes on the
                // button rather than on the tooltip box.
                RecentsButton(
                    onClick = onClick,
                    enabled = enabled,
                    modifier = modifier,
                )
            }
        })
}

/**
 * Has no enabled parameter, so the search button is always clickable whenever it is shown.
 */
@Composable
private fun SearchButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Search Button
    IconButton(
        onClick = onClick,
        modifier = modifier,
        content = CloseIcons.search()
    )
}

@Composable
private fun ThumbnailButton(
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Thumbnail
    val drawableResId: Int =
        if (selected) {
            // The selected (thumbnail) state shows the last-page icon, and the unselected state
            // shows the first-page icon.
            R.drawable.ic_last_page_black
        } else {
            R.drawable.vector_first_page_black
        }
    IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        // The icon is loaded as a vector resource, so its drawable ID must refer to a vector
        // drawable.
        Icon(
            imageVector = ImageVector.vectorResource(drawableResId),
            contentDescription = null,
        )
    }
}
