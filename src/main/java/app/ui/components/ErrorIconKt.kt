/*
 * Shows the error drawable as a 40 dp image that calls onClick when tapped.
 */
package app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R

@Composable
fun ErrorIcon(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // The caller's modifier wraps clickable, which wraps size, so the tap area matches the 40 dp
    // image. The default empty onClick still leaves the image clickable.
    Image(
        imageVector = ImageVector.vectorResource(R.drawable.ic_error),
        contentDescription = null,
        modifier = modifier
            .clickable { onClick() }
            .size(40.dp),
    )
}
