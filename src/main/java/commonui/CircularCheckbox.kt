/*
 * Draws a circular checkbox icon in one of three states (checked, partial or empty), each taken
 * from a vector drawable. Its spoken description gains a "selected" prefix only when checked.
 */
package commonui

import com.velmeria.vault.station_manager.R
import androidx.compose.foundation.background
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

@Composable
fun CircularCheckbox(
    selected: Boolean,
    partial: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String = "checkbox"
) {
    // Selected is tested first, so selected=true with partial=true still shows the check icon.
    val vector =
        if (selected) ImageVector.vectorResource(id = R.drawable.baseline_check_circle_24) else if (partial) ImageVector.vectorResource(
            id = R.drawable.baseline_remove_circle_24
        ) else ImageVector.vectorResource(id = R.drawable.baseline_circle_24)
    // The partial state keeps the plain description, so it sounds the same as empty.
    val description = if (selected) "selected $contentDescription" else contentDescription
    Icon(
        imageVector = vector,
        contentDescription = description,
        modifier = modifier.background(Color.Transparent),
        tint = Color.Unspecified
    )
}
