/*
 * Holds ready-made composable lambdas that draw the search bar's arrow icons and several
 * DocumentSearchBar instances, each fed a fixed DocumentUiState. Each state is built inside its
 * lambda, so it is recreated on every composition, and every onAction handler ignores the actions
 * it receives.
 */
package app.search2

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import app.documents.DocumentAppBarCompatUiState
import app.documents.DocumentAppBarUiState
import app.documents.DocumentUiState
import com.velmeria.vault.station_manager.R

object DocumentSearchBarSingletons {
    /**
     * Loads its vector drawable when composed; the contentDescription text is the label
     * accessibility services read out.
     */
    val upArrowIcon: @Composable () -> Unit = {
        Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_arrow_upward), contentDescription = "UpArrow")
    }
    val downArrowIcon: @Composable () -> Unit = {
        Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_arrow_downward), contentDescription = "DownArrow")
    }

    /**
     * Uses a default-constructed DocumentUiState, so the rendering depends entirely on that
     * class's default values.
     */
    val searchBarDefault: @Composable () -> Unit = {
        val fakeUiState = DocumentUiState()
        DocumentSearchBar(
            uiState = fakeUiState,
            onAction = { },
        )
    }

    val searchBarPlaceholder: @Composable () -> Unit = {
        val fakeUiState = DocumentUiState()
        DocumentSearchBar(
            uiState = fakeUiState,
            onAction = { },
        )
    }

    /**
     * Sets only searchTerms in the app bar state; every other field keeps its default.
     */
    val searchBarText: @Composable () -> Unit = {
        val fakeUiState = DocumentUiState(
            appBarState = DocumentAppBarUiState(searchTerms = "Searching for some text")
        )
        DocumentSearchBar(
            uiState = fakeUiState,
            onAction = { },
        )
    }

    /**
     * Keeps the same search terms and adds a compat state with showBlankCountText false,
     * searchResultNumber 1 and searchTotalCount 20.
     */
    val searchBarOptions: @Composable () -> Unit = {
        val fakeUiState = DocumentUiState(
            appBarState = DocumentAppBarUiState(searchTerms = "Searching for some text"),
            appBarCompatState = DocumentAppBarCompatUiState(
                showBlankCountText = false,
                searchResultNumber = 1,
                searchTotalCount = 20,
            )
        )

        DocumentSearchBar(
            uiState = fakeUiState,
            onAction = { },
        )
    }
}
