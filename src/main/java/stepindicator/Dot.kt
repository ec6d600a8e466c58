package stepindicator

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** One filled circle of a StepBar dot; several stacked give a ring. */
data class Dot(val color: Color, val radius: Dp)
