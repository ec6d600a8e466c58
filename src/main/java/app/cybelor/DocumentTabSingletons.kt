/*
 * Holds composable lambdas that show DocumentTabPreview selected and unselected, and a padded
 * search icon image.
 */
package app.cybelor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R

internal object DocumentTabSingletons {
    val tabLambda2 = @Composable {
        DocumentTabPreview(selected = true)
    }
    val tabLambda3 = @Composable {
        DocumentTabPreview(selected = false)
    }
    /**
     * A null contentDescription makes accessibility services skip the icon, and 12 dp of padding
     * surrounds it on every side.
     */
    val tabIconLambda = @Composable {
        Image(imageVector = ImageVector.vectorResource(id = R.drawable.ic_search_black_18),
                modifier = Modifier.padding(12.dp),
                contentDescription = null)
    }
}
