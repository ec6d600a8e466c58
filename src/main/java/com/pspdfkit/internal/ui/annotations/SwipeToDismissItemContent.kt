/*
 * Renders the foreground of an annotation row in a swipe-to-dismiss list. It turns the outline
 * style into bar UI data on each composition. It then shows the item as a full-width clickable
 * list entry, and each click forwards the item to the callback.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pspdfkit.internal.annotations.AnnotationBarUiData
import com.pspdfkit.internal.annotations.AnnotationBarValues
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.views.outline.annotations.OutlineAnnotationItem

/**
 * Foreground of a swipe-to-dismiss annotation row. A click on the row passes [item] to [callback].
 */
internal class SwipeToDismissItemContent(
    private val style: OutlineViewStyle,
    private val callback: (OutlineAnnotationItem) -> Unit,
    private val item: OutlineAnnotationItem,
    private val isSelected: Boolean,
    private val annotationBarValues: AnnotationBarValues
) {
    @Composable
    fun RowScope.SwipeContent() {
        // Derived from style on every recomposition rather than cached.
        val searchBarUiData = AnnotationBarUiData.fromStyle(style)

        // The selection flag passes through unchanged, and the clickable area spans the full
        // width, so a tap anywhere on the row triggers the callback.
        AnnotationsListItem(
            annotation = item,
            isSelected = isSelected,
            uiData = searchBarUiData,
            annotationBarValues = annotationBarValues,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onItemClick(callback, item) }
        )
    }

    companion object {
        /**
         * Takes the callback and item as arguments instead of reading fields, so it needs no
         * instance and only forwards the item.
         */
        private fun onItemClick(callback: (OutlineAnnotationItem) -> Unit, item: OutlineAnnotationItem) {
            callback(item)
        }
    }
}
