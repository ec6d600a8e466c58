/*
 * Draws a title bar with a search button and a sort button side by side at the top left, and a
 * title laid over them in the same Box. The caller supplies both click handlers and a flag that
 * enables or disables only the sort button.
 */
package app.cybelor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import com.velmeria.vault.station_manager.R

@Composable
fun CybeLorTitleBar(
    sortEnabled: Boolean,
    onSearchIconClick: () -> Unit,
    onSortIconClick: () -> Unit,
) {
    // Box stacks the title on top of the icon row instead of placing them side by side, so the
    // title is centred across the Box's full width rather than in the space left after the icons.
    Box {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            SearchIcon(onClick = onSearchIconClick)
            Spacer(modifier = Modifier.width(12.dp))
            SortIcon(sortEnabled, onSortIconClick)
        }
        // The Box alignment centres the text vertically, and inside TextHeader fillMaxWidth plus
        // wrapContentWidth centres it horizontally, so it stays centred whatever the icon row
        // takes up.
        TextHeader(Modifier.align(Alignment.Center))
    }
}

@Composable
private fun SearchIcon(onClick: () -> Unit) {
    // The search button is hard-wired as enabled, so only the sort button responds to sortEnabled.
    IconButton(
        onClick = onClick,
        enabled = true
    ) { Icon(Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colors.primary) }
}

@Composable
private fun SortIcon(enabled: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
    ) {
        // The icon itself is drawn at half opacity when disabled, so the user can see that sorting
        // is off.
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.doc_selector_sort),
            contentDescription = "DocSelectorSort",
            modifier = Modifier.alpha(if (enabled) 1f else 0.5f),
            tint = MaterialTheme.colors.primary
        )
    }
}

@Composable
private fun TextHeader(modifier: Modifier) {
    // The title is read from string resources through the current Context, so it follows the app's
    // locale.
    val context = LocalContext.current
    Text(
        context.getString(R.string.documents),
        modifier = modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally),
        color = MaterialTheme.colors.onPrimary,
        style = AppTheme.typography.textStyle()
    )
}
