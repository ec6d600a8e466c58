/*
 * Covers its area with a tinted layer that absorbs clicks, and centres a progress spinner
 * horizontally, placed above the vertical middle.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import app.common.NoOpInteractionSource
import app.theme.AppTheme
import app.ui.support.withTestTag

@Composable
fun LoadingView(
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.scrim,
    alpha: Float = 0.5f,
) {
    // Чтобы нельзя было взаимодействовать с элементами на экране,
    // добавлен дополнительный слой поглощения кликов.
    Column(
        modifier
            .background(color.copy(alpha = alpha))
            .composed {
                // With a null indication, taps draw no ripple or other feedback. Using composed
                // gives each use of the modifier its own remembered interaction source.
                clickable(
                    interactionSource = remember { NoOpInteractionSource() },
                    indication = null,
                    onClick = {}
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two spacers split the free height 1:2. For example, 300 dp of free height gives 100
        // dp above the spinner and 200 dp below it.
        Spacer(Modifier.weight(1f))

        CircularProgressIndicator(
            modifier = Modifier
                .withTestTag("LoadingSpinner"),
        )

        Spacer(Modifier.weight(2f))
    }
}
