/*
 * Builds a 64 dp title row whose end icon swaps the title for a search bar, plus a sample row with
 * a switch, a label and a flag button. SearchRow keeps the typed text itself, but the visible flag
 * belongs to the caller, who flips it in onSearchIconClick.
 */
package app.searchrow

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.ui.components.searchBar
import app.ui.support.withTestTag

/**
 * The title with a search icon; while visible, a search bar takes the title's place and the icon
 * closes it. Each edit goes to onQueryChange; the query starts empty each time the bar opens.
 */
@Composable
fun SearchRow(
    visible: Boolean,
    title: String,
    onQueryChange: (String) -> Unit,
    onSearchIconClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on visible throws away the saved text whenever the bar opens or closes, so it starts
    // empty. While visible stays the same, the text survives configuration changes.
    var query by rememberSaveable(visible) { mutableStateOf("") }
    Row(
        modifier = modifier.fillMaxWidth().height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Closing the bar drops the text without calling onQueryChange, so a caller that filters
        // on the query has to reset the search itself.
        if (visible) {
            // Clearing and typing both update the local text before notifying the caller, so the
            // field and the caller keep the same value.
            searchBar(
                value = query,
                modifier = Modifier.weight(1f).withTestTag("SearchBar"),
                onClear = {
                    query = ""
                    onQueryChange("")
                },
                onValueChange = {
                    query = it
                    onQueryChange(it)
                },
            )
        } else {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.title,
            )
        }
        // One button both opens and closes the bar; only the caller's change to visible decides
        // which.
        IconButton(onClick = onSearchIconClick, modifier = Modifier.withTestTag("SearchIcon")) {
            Icon(
                imageVector = if (visible) Icons.Default.Close else Icons.Default.Search,
                contentDescription = null,
                tint = AppTheme.colors.primary,
            )
        }
    }
}

/** A labelled switch with a delete flag at its end (preview sample). */
@Composable
fun QaTestField(
    value: Boolean,
    label: String,
    onValueChanged: (Boolean) -> Unit,
    onRightFlagClick: () -> Unit,
) {
    // The switch comes first, the label takes the remaining width, and the flag button sits at the
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material.Switch(checked = value, onCheckedChange = onValueChanged)
        Text(text = label, modifier = Modifier.weight(1f), style = AppTheme.typography.body1)
        IconButton(onClick = onRightFlagClick) { SearchRowComposables.vectorLambda() }
    }
}
