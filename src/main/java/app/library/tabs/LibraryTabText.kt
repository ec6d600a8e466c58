/*
 * Draws one tab label, coloured by its real selection, and raises the shared line-count state
 * whenever its text wraps onto more lines.
 */
package app.library.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import app.theme.AppTheme

@Composable
internal fun LibraryTabText(
    label    : String,
    selected : Boolean,
    lineCount: MutableState<Int>
) {
    Row (
        modifier   = Modifier.wrapContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.Top
    ) {
        // The colour is chosen here because the enclosing Tab is always passed selected = true.
        val textColor = if (selected) AppTheme.colors.primary
        else                          AppTheme.colors.onSurfaceVariant

        // The shared count only rises: a label laid out on 2 lines while the state holds 1 sets it
        // to 2, and the row is resized to 96.dp. A later one-line layout leaves it at 2.
        Text(
            text         = label,
            color        = textColor,
            style        = AppTheme.typography.labelLarge,
            onTextLayout = {
                textLayoutResult: TextLayoutResult ->

                if (textLayoutResult.lineCount > lineCount.value)
                    lineCount.value = textLayoutResult.lineCount
            }
        )
    }
}
