/*
 * Renders one full-width, 54dp-tall row of a category list: the name, a check mark only when
 * selected, and the count. A tap calls onClick with the row's key and the opposite of selected, so
 * the row asks for a toggle but keeps no state. The parent must pass a new selected value for the
 * check mark to change.
 */
package app.categories.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.common.NoOpInteractionSource
import app.theme.AppTheme

@Composable
fun CategoryDialogItem(
    category: String,
    count: Int,
    key: String,
    selected: Boolean,
    onClick: (String, Boolean) -> Unit
) {
    // The vertical padding comes after clickable, so the whole 54dp height stays tappable while
    // the content gets 26dp.
    Row(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .composed {
                // Clickable without a ripple indication
                val interactionSource = remember { NoOpInteractionSource() }
                // The remembered source keeps one instance across recompositions. The value sent
                // is the requested new state, so a selected row sends false and an unselected row
                // sends true.
                clickable(interactionSource, indication = null) { onClick(key, !selected) }
            }
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight with fill = true gives the name all the width left over after the check mark and
        // count, which pushes them to the row's end. Long names are ellipsized to one line.
        Text(
            category,
            Modifier
                .padding(start = 24.dp, end = 5.dp)
                .weight(1f, true),
            color = AppTheme.colors.categoryItemText(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.itemTitle()
        )
        // When the row is not selected, the icon is omitted entirely. The weighted name then takes
        // the freed 27dp, so the count stays at the end.
        if (selected) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                Modifier.size(27.dp),
                tint = AppTheme.colors.checkmarkTint()
            )
        }
        // The count is shown as its decimal string, e.g. 12 becomes "12", with no line limit or
        // ellipsis.
        Text(
            count.toString(),
            Modifier.padding(start = 12.dp, end = 24.dp),
            color = AppTheme.colors.categoryCountText(),
            style = AppTheme.typography.label()
        )
    }
}
