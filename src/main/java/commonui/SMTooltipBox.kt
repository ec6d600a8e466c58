/*
 * Wraps Material 3's experimental TooltipBox in a fixed plain-tooltip style: a white container
 * with 16dp rounded corners, a caret and a light shadow. The caller owns the TooltipState, which
 * decides when the tooltip shows, and supplies both the tooltip body and the anchor content.
 */
package commonui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SMTooltipBox(
    tooltipState: TooltipState,
    modifier: Modifier = Modifier,
    tooltipContent: @Composable () -> Unit,
    tooltipBoxContent: @Composable () -> Unit
) {
    // Keeps an 8dp gap between the tooltip and its anchor.
    val positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(8.dp)

    TooltipBox(
        positionProvider = positionProvider,
        tooltip = {
            PlainTooltip(
                modifier = modifier,
                caretSize = TooltipDefaults.caretSize,
                shape = RoundedCornerShape(16.dp),
                containerColor = Color.White,
                shadowElevation = 2.dp,
                content = tooltipContent,
            )
        },
        state = tooltipState,
        content = tooltipBoxContent
    )
}
