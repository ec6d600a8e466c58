package app.ui.swipe

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Styling for background to reveal when a component that is swipe to delete is swiped.
 *
 * @param[itemHorizontalPadding] horizontal padding of item
 * @param[itemVerticalPadding] vertical padding of item
 */
data class SwipeDeleteBackgroundStyling(
    val itemHorizontalPadding: Dp = 0.dp,
    val itemVerticalPadding: Dp = 0.dp,
)
