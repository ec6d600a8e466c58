/*
 * Adds list items with a thin themed divider between neighbours and none after the last item.
 */
package app.ui.support

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

fun <T> LazyListScope.itemsWithDividers(
    items: List<T>,
    itemContent: @Composable (index: Int) -> Unit,
) {
    // Only the index reaches the item content, so callers look the item up themselves.
    itemsIndexed(items) { index, _ ->
        itemContent(index)

        // Add divider except for last item
        if (index < items.size - 1) {
            // With three items, dividers follow indices 0 and 1.
            Divider(color = AppTheme.colors.divider, thickness = 1.dp)
        }
    }
}
