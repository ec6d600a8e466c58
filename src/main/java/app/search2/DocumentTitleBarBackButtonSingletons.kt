/*
 * Provides a back-arrow icon and a DocumentTitleBarBackButton whose onAction does nothing, both as
 * composable lambdas.
 */
package app.search2

import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.velmeria.vault.station_manager.R

object DocumentTitleBarBackButtonSingletons {
    /**
     * A null contentDescription marks the icon as decorative for accessibility, and the tint
     * follows the current MaterialTheme primary colour.
     */
    val backButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_arrow_back),
            contentDescription = null,
            tint = MaterialTheme.colors.primary
        )
    }

    val backButton: @Composable () -> Unit = {
        DocumentTitleBarBackButton(onAction = { })
    }
}
