package commonui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

@Composable
fun RenditionIcon(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    partial: Boolean = false
) {
    // Selected wins when both flags are true, matching CircularCheckbox.
    val iconId =
        if (selected) R.drawable.rendition_state_selected_vector else if (partial) R.drawable.rendition_state_partial_vector else R.drawable.rendition_state_unselected_vector
    // Decorative only, so accessibility services skip this image.
    Image(
        imageVector = ImageVector.vectorResource(id = iconId),
        contentDescription = null,
        modifier = modifier
    )
}
