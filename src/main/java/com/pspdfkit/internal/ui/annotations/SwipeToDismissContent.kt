/*
 * Draws the background behind an annotation row while it is swiped away, only when the flag is
 * set. It uses the style's delete color and icon, and the row height from the bar values.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.DismissState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.swipe.SwipeDeleteBackground
import app.ui.swipe.SwipeDeleteBackgroundStyling
import com.pspdfkit.internal.annotations.AnnotationBarValues
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle

/**
 * Background of a swipe-to-dismiss annotation row.
 *
 * @param showDeleteBackground whether the delete background is drawn.
 */
internal class SwipeToDismissContent(
    private val showDeleteBackground: Boolean,
    private val dismissState: DismissState,
    private val style: OutlineViewStyle,
    private val annotationBarValues: AnnotationBarValues
) {
    /**
     * Declared on RowScope so it can fill a row's background slot. When the flag is false it emits
     * nothing and leaves that area empty.
     */
    @Composable
    fun RowScope.SwipeContent() {
        if (showDeleteBackground) {
            // The height equals the annotation item height and the width fills the row, so the
            // background covers the row exactly.
            SwipeDeleteBackground(
                dismissState.dismissDirection,
                style.bookmarksDeleteBackgroundColor,
                style.annotationsDeleteIcon,
                SwipeDeleteBackgroundStyling(),
                Modifier
                    .height(annotationBarValues.itemHeight())
                    .fillMaxWidth()
            )
        }
    }
}
