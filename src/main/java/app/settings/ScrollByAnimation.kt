/*
 * Animates a lazy list forward by 600 pixels, waiting 200 ms and then running a 500 ms tween;
 * runScroll suspends until that scroll finishes or is cancelled.
 */
package app.settings

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollByAnimation(
    private val state: LazyListState,
) {
    suspend fun CoroutineScope.runScroll() {
        state.animateScrollBy(
            value = 600f,
            animationSpec = tween(
                delayMillis = 200,
                durationMillis = 500,
            ),
        )
    }
}
