/*
 * Builds two settings-screen composables: a row with a label above a value, and a text link that
 * switches stations. The row stacks the label, a flexible gap and a value line in a column at
 * least minHeight tall, so the value sits near the bottom. Optional trailing content shares the
 * value line. The link is themed text made clickable through a composed modifier.
 */
package app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.common.NoOpInteractionSource
import app.documentinfo.view.minHeight
import app.theme.AppTheme

@Composable
fun SettingsRowItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = label,
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.subtitle1,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Takes whatever height the label, the value row and both 12 dp spacers leave, so in a
        // taller row the value line is pushed down.
        Spacer(modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the value only the width left after content is measured at its own
            // size, so a long value ends in an ellipsis instead of crowding out the trailing
            // content.
            Surface(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = value,
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.body1,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // When content is null, the weighted value fills the whole row.
            content?.invoke()
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
}

@Composable
fun SwitchStationsButton(onClick: () -> Unit) {
    Text(
        text = stringResource(id = R.string.switchStations),
        // Clickable without a ripple indication
        modifier = Modifier.composed {
            // Modifier.composed lets remember run here, keeping one interaction source per call
            // site across recompositions.
            clickable(
                interactionSource = remember { NoOpInteractionSource() },
                indication = null
            ) {
                onClick()
            }
        },
        color = AppTheme.colors.primary,
        style = AppTheme.typography.body1,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
