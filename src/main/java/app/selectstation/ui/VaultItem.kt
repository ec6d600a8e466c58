/*
 * Draws one tappable row for a vault: a title and subtitle from VaultUiData, with a highlighted
 * background and a check icon when it is checked. A tap reports the row's index to the caller and
 * shows no ripple.
 */
package app.selectstation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.common.NoOpInteractionSource
import app.selectstation.model.VaultUiData
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * The item holds no selection state. The caller passes checked, and after onClick(index) it must
 * recompose with the new value, or the row will not change.
 */
@Composable
fun VaultItem(
        vaultUiData: VaultUiData,
        index: Int,
        checked: Boolean = false,
        onClick: (Int) -> Unit = {}) {
    // The minimum height keeps the row at 82dp even when both lines of text are shorter.
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .defaultMinSize(minHeight = 82.dp)
                            .background(
                                    color =
                                            if (checked) {
                                                AppTheme.colors.selectedBackground
                                            } else {
                                                // Unchecked rows are transparent, so whatever is
                                                // drawn behind the list shows through.
                                                Color.Transparent
                                            }
                            )
                            // Clickable without a ripple indication
                            .composed {
                                // composed gives a composable scope, so remember can keep one
                                // interaction source per row across recompositions. With
                                // indication set to null, the checked background is the only
                                // visible feedback.
                                clickable(
                                        interactionSource = remember { NoOpInteractionSource() },
                                        indication = null,
                                        onClick = { onClick(index) })
                            },
            verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the row width left over.
        Column(
                modifier = Modifier.weight(1f).padding(start = 25.dp, end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title takes the free width and keeps the check icon at the end, so
                // a long title wraps instead of pushing the icon out.
                Text(
                        text = vaultUiData.title(),
                        color = AppTheme.colors.primaryText,
                        style = AppTheme.typography.title,
                        modifier = Modifier.weight(1f))
                if (checked) {
                    // The icon is present only while checked, which lets tests look up
                    // "CheckedIcon" to check the selection.
                    Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp).withTestTag("CheckedIcon"),
                            tint = AppTheme.colors.accent)
                }
            }
            Text(
                    text = vaultUiData.subtitle(),
                    color = AppTheme.colors.secondaryText,
                    style = AppTheme.typography.subtitle)
        }
    }
}
