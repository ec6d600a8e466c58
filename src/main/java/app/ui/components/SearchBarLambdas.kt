/*
 * Stores composable lambdas as object properties, so each is created only once: a clear icon, and
 * two searchBar calls with fixed text.
 */
package app.ui.components

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable

object SearchBarLambdas {

    val clearIconLambda: @Composable() () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = null
        )
    }
    
    val searchBarLambda: @Composable() () -> Unit = @Composable {
        searchBar(value = "test", onSearch = {})
    }

    /**
     * Same call and arguments as searchBarLambda.
     */
    val searchBarPreviewLambda: @Composable() () -> Unit = @Composable {
        searchBar(value = "test", onSearch = {})
    }
}
