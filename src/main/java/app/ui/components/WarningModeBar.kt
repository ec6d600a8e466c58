/*
 * Draws a full-width warning banner row containing a leading spacer, a warning icon and the banner
 * text, with colors and typography from AppTheme. Tapping the row invokes onClick. The text
 * defaults to the warning banner string resource, and onClick defaults to the no-op callback.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme

@Composable
fun WarningModeBar(text: String = stringResource(R.string.warning_mode_banner_text), onClick: (Boolean) -> Unit = NoOpBooleanCallback) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.background)
            .clickable { onClick(true) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(15.dp))
        Image(
            modifier = Modifier.wrapContentSize().padding(5.dp),
            imageVector = ImageVector.vectorResource(R.drawable.xic_warning),
            contentDescription = "Warning"
        )
        Text(
            modifier = Modifier.wrapContentSize().padding(5.dp),
            text = text,
            color = AppTheme.colors.text,
            overflow = TextOverflow.Visible,
            style = AppTheme.typography.body
        )
    }
}
