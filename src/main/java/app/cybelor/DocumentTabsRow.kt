/*
 * Lays out the open documents as a horizontally scrolling lazy row of tabs. Each tab's width comes
 * from the screen width and the tab count, and the selected tab gets a larger share. Tab clicks
 * and close clicks report the tab's index to the caller, which owns both selectedIndex and the
 * scroll state.
 */
package app.cybelor

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import app.documents.DocumentTabUiData

@Composable
fun DocumentTabsRow(
    selectedIndex: Int,
    documentList: List<DocumentTabUiData>,
    onTabClick: (Int) -> Unit,
    onCloseButtonClick: (Int) -> Unit,
    listState: LazyListState,
) {
    LazyRow(
        state = listState,
    ) {
        // Items are identified only by their position, so closing a tab shifts the indices of
        // every tab after it.
        items(documentList.size) { i ->
            val screenWidth = LocalConfiguration.current.screenWidthDp
            val isSelected = selectedIndex == i
            // For example, with 3 tabs on a 400dp screen, the selected tab is 160dp and each other
            // tab is 120dp, which fills the screen exactly.
            val width = tabWidth(isSelected, screenWidth, documentList.size).dp
            val tab = documentList[i]
            DocumentTab(
                selected = isSelected,
                uiData = tab,
                modifier = Modifier
                    .animateContentSize()
                    .width(width),
                onClick = { onTabClick(i) },
                onCloseClick = { onCloseButtonClick(i) },
            )
        }
    }
}

// Tab width as a share of the screen width; the selected tab gets a larger share.
private fun tabWidth(
    selected: Boolean,
    screenWidthDp: Int,
    tabCount: Int,
): Int {
    if (tabCount <= 0) return 0
    val fraction = if (selected) selectedWidthFraction(tabCount) else unselectedWidthFraction(tabCount)
    // toInt truncates, so widths round down and the row can come out a few dp short of the screen.
    return (screenWidthDp * fraction).toInt()
}

/**
 * For 1 to 5 tabs, the selected share plus the unselected shares add up to the whole screen. With
 * 6 tabs, the total is 0.2 + 5 × 0.18 = 1.1, so the row overflows and scrolls.
 */
private fun selectedWidthFraction(count: Int): Float {
    return when (count) {
        1 -> 1.0f
        2 -> 0.60f
        3 -> 0.40f
        4 -> 0.30f
        5 -> 0.24f
        else -> 0.2f // min clamp
    }
}

private fun unselectedWidthFraction(count: Int): Float {
    // From 6 tabs on, each unselected tab gets a fixed share instead of an even split.
    if (count >= 6) return 0.18f

    val selected = selectedWidthFraction(count)
    // The space the selected tab does not use is split evenly among the other tabs. For 4 tabs,
    // that gives (1 − 0.3) / 3 ≈ 0.233 each.
    return (1f - selected) / (count - 1)
}
