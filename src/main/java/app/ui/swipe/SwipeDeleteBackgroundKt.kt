/*
 * Draws the layer revealed behind an item being swiped to delete. It is a full-width box whose
 * color animates toward the given color for end-to-start swipes and toward white otherwise. A
 * white icon sits at the end edge, inset by the styling padding.
 */
package app.ui.swipe

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DismissDirection
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

@Composable
fun SwipeDeleteBackground(
    direction: DismissDirection,
    @ColorInt backgroundColor: Int,
    @DrawableRes icon: Int,
    styling: SwipeDeleteBackgroundStyling,
    modifier: Modifier,
) {
    // The color is animated, so a change of swipe direction fades between colors instead of
    // jumping. backgroundColor is an ARGB int wrapped in Color.
    val swipeColor by animateColorAsState(
        targetValue = if (direction == DismissDirection.EndToStart) {
            Color(backgroundColor)
        } else {
            // On white, the white icon cannot be seen, so nothing is visible for start-to-end
            // swipes.
            Color.White
        },
        label = "swipe_to_delete_background",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(color = swipeColor)
            .padding(
                horizontal = styling.itemHorizontalPadding,
                vertical = styling.itemVerticalPadding,
            ),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = Color.White,
        )
    }
}
