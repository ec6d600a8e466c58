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
import app.selectstation.model.StationUiData
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * One selectable station row, the twin of VaultItem: name above description; onClick reports the
 * row's index.
 */
@Composable
fun StationItem(
        item: StationUiData,
        index: Int,
        selected: Boolean = false,
        onClick: (Int) -> Unit = {}) {
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .defaultMinSize(minHeight = 82.dp)
                            .background(
                                    color =
                                            if (selected) {
                                                AppTheme.colors.selectedBackground
                                            } else {
                                                Color.Transparent
                                            }
                            )
                            .composed {
                                clickable(
                                        interactionSource = remember { NoOpInteractionSource() },
                                        indication = null,
                                        onClick = { onClick(index) })
                            },
            verticalAlignment = Alignment.CenterVertically) {
        Column(
                modifier = Modifier.weight(1f).padding(start = 25.dp, end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                        text = item.name,
                        color = AppTheme.colors.primaryText,
                        style = AppTheme.typography.title,
                        modifier = Modifier.weight(1f))
                if (selected) {
                    Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp).withTestTag("CheckedIcon"),
                            tint = AppTheme.colors.accent)
                }
            }
            Text(
                    text = item.description,
                    color = AppTheme.colors.secondaryText,
                    style = AppTheme.typography.subtitle)
        }
    }
}
