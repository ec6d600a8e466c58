/*
 * Wraps a close icon in an IconButton that passes each tap to the caller's onClick.
 */
package commonui

import com.velmeria.vault.station_manager.R
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

@Composable
fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier) {
        // With a null description, this icon gives the button no spoken label.
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.baseline_close_24),
            contentDescription = null
        )
    }
}
