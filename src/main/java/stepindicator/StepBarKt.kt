/*
 * Draws a step progress bar on a Canvas: a full-width track, an accent segment for the completed
 * fraction, and a marker dot at each boundary between steps. Two animated floats follow
 * currentStep. One sets the segment's length and the other picks each dot's style. Both are read
 * inside the draw block, so changes to them redraw the Canvas.
 */
package stepindicator

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

@Composable
fun StepBar(steps: Int, currentStep: Int, modifier: Modifier = Modifier) {
    val activeColor = AppTheme.colors.accent
    val inactiveColor = AppTheme.colors.track
    val strokeWidth = 4.dp
    // Animates toward the integer step over 100 ms. While it runs the value is fractional, so the
    // equality test below matches only once it settles on the target.
    val currentStepFloat: State<Float> =
        animateFloatAsState(
            currentStep.toFloat(),
            tween(
                durationMillis = 100,
                easing = FastOutSlowInEasing,
                delayMillis = 0,
            ),
        )
    // The fraction of the bar to fill counts the current step as done. With steps = 4 and
    // currentStep = 1 the target is 2 / 4 = 0.5.
    val progress: State<Float> =
        animateFloatAsState(
            (currentStep + 1).toFloat() / steps,
            tween(durationMillis = 100, easing = FastOutSlowInEasing, delayMillis = 0),
        )
    Canvas(
        modifier =
            modifier
                .fillMaxWidth()
                .defaultMinSize(
                    minHeight = 20.dp,
                ),
    ) {
        // The inactive track is drawn first so that the active segment below paints over its left
        // part.
        drawLine(
            color = inactiveColor,
            start =
                Offset(
                    0f,
                    size.height / 2,
                ),
            end =
                Offset(
                    size.width,
                    size.height / 2,
                ),
            strokeWidth = strokeWidth.toPx(),
        )

        drawLine(
            color = activeColor,
            start =
                Offset(
                    0f,
                    size.height / 2,
                ),
            end =
                Offset(
                    size.width * progress.getProgress(),
                    size.height / 2,
                ),
            strokeWidth = strokeWidth.toPx(),
        )

        // Only steps - 1 dots are drawn, one per inner boundary, so no dot sits on the right edge.
        // With steps = 4 and a width of 400 px the dots land at x = 100, 200 and 300.
        repeat(steps) { index ->
            if (index < steps - 1) {
                val dotCenter = Offset(x = (index + 1) * size.width / steps, y = size.height / 2)
                val dotContainer = activeColor
                val dotPart = Color.White

                // Dots ahead of the current step fall to the else branch: a 6 dp track circle with
                // a 3 dp white centre, so they look hollow.
                when {
                    // Dots whose index is below the animated step are completed and drawn as one
                    // filled 5 dp accent circle.
                    index.toFloat() < currentStepFloat.getStepPosition() ->
                        drawDots(
                            listOf(
                                Dot(
                                    color = dotContainer,
                                    radius = 5.dp,
                                ),
                            ),
                            dotCenter,
                        )
                    // The dot matching the current step gets a ring: a 9 dp track circle, then a 7
                    // dp white circle, then a 5 dp accent centre. The list order is what keeps
                    // each smaller layer visible.
                    index.toFloat() == currentStepFloat.getStepPosition() ->
                        drawDots(
                            dots =
                                listOf(
                                    Dot(
                                        color = inactiveColor,
                                        radius = 9.dp,
                                    ),
                                    Dot(
                                        color = dotPart,
                                        radius = 7.dp,
                                    ),
                                    Dot(
                                        color = dotContainer,
                                        radius = 5.dp,
                                    ),
                                ),
                            center = dotCenter,
                        )
                    else ->
                        drawDots(
                            dots =
                                listOf(
                                    Dot(
                                        color = inactiveColor,
                                        radius = 6.dp,
                                    ),
                                    Dot(
                                        color = dotPart,
                                        radius = 3.dp,
                                    ),
                                ),
                            center = dotCenter,
                        )
                }
            }
        }
    }
}

/**
 * These are plain reads of State.value. Calling them inside the draw lambda makes the Canvas
 * observe the state.
 */
private fun State<Float>.getStepPosition(): Float = this.value

private fun State<Float>.getProgress(): Float = this.value

private fun DrawScope.drawDots(
    dots: List<Dot>,
    center: Offset,
) {
    // All circles share one centre and are filled, so each later entry covers the middle of the
    // one before it.
    dots.forEach { dot ->
        drawCircle(color = dot.color, radius = dot.radius.toPx(), center = center, style = Fill)
    }
}
