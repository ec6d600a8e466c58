/*
 * Draws a 40dp-tall, full-width row with a category icon and a one-line label, and reports taps
 * through onSelected. Two private helpers choose the icon: one picks the vector from selected, the
 * other picks its tint from enabled. The bar keeps no state, so the caller must pass new selected
 * and enabled values to change what is shown.
 */
package app.categories.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme

@Composable
fun CategoryBar(
    categoriesLabel: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelected: (Boolean) -> Unit = {}
) {
    // Taps are ignored while enabled is false. When enabled, every tap calls onSelected with true
    // and never with false, so this bar cannot report a deselection.
    Row(
        modifier
            .height(40.dp)
            .fillMaxWidth()
            .clickable(enabled) { onSelected(true) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 5dp padding sits inside the 35dp size, leaving 25dp for the vector. The image
        // centers itself vertically even though the Row aligns children to the top.
        Image(
            getImageVector(selected),
            "Category",
            Modifier
                .size(35.dp)
                .padding(5.dp)
                .align(Alignment.CenterVertically),
            colorFilter = getColorFilter(enabled)
        )
        // wrapContentSize lets the text keep its own height, centered inside the fixed 40dp band.
        // A long label is cut to one line with an ellipsis.
        Text(
            categoriesLabel,
            Modifier
                .height(40.dp)
                .wrapContentSize()
                .padding(5.dp),
            color = AppTheme.colors.categoryBarText(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.label()
        )
    }
}

// Disabled bars get a tinted icon; enabled ones keep the original colors.
@Composable
private fun getColorFilter(enabled: Boolean): ColorFilter? {
    // A null filter draws the vector in its own colors.
    return if (enabled) null
    else ColorFilter.tint(AppTheme.colors.disabledIconTint())
}

@Composable
private fun getImageVector(selected: Boolean): ImageVector {
    // Each of the two states maps to one fixed vector resource, loaded through vectorResource
    // during composition.
    return if (selected)
        ImageVector.vectorResource(id = R.drawable.ic_category_deselect_01)
    else
        ImageVector.vectorResource(id = R.drawable.ic_category_deselect)
}
