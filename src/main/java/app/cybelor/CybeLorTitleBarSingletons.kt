/*
 * Holds composable lambdas that render CybeLorTitleBar with sorting enabled and disabled, both
 * click handlers empty, and a search icon lambda.
 */
package app.cybelor

import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.velmeria.vault.station_manager.R

internal object CybeLorTitleBarSingletons {
    val titleBarLambda2 = @Composable {
        CybeLorTitleBar(sortEnabled = true, onSearchIconClick = { /* no-op */ },
                onSortIconClick = { /* no-op */ })
    }
    val titleBarLambda3 = @Composable {
        CybeLorTitleBar(sortEnabled = false, onSearchIconClick = { /* no-op */ },
                onSortIconClick = { /* no-op */ })
    }
    /**
     * The explicit function type lets this pass as a plain composable slot, and the icon is tinted
     * with the theme primary color under a fixed content description.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_search_white_16),
                contentDescription = "DocSelectorSearch",
                tint = MaterialTheme.colors.primary)
    }
}
