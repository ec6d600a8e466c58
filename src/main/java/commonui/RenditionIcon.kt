/*
 * Shows one of three rendition-state vectors as an Image: the selected drawable for video, the
 * partial drawable for a document in progress, and the unselected drawable otherwise.
 */
package commonui

import com.velmeria.vault.station_manager.R
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

@Composable
fun RenditionIcon(
    modifier: Modifier = Modifier,
    isVideo: Boolean = false,
    isDocInProgress: Boolean = false
) {
    // The video icon wins when both flags are true.
    val iconId =
        if (isVideo) R.drawable.rendition_state_selected_vector else if (isDocInProgress) R.drawable.rendition_state_partial_vector else R.drawable.rendition_state_unselected_vector
    // A null content description marks the image as decorative for accessibility.
    Image(
        imageVector = ImageVector.vectorResource(id = iconId),
        contentDescription = null,
        modifier = modifier
    )
}
