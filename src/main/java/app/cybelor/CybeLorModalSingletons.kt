/*
 * Holds composable lambdas, each built once when the object initializes, that render CybeLorModal
 * in fixed states or supply a text slot. Two lambdas build a CybeLorUiState on page 0 with three
 * list items and a three-page pager. They differ in whether one inbox category is enabled and
 * selected, or a search is active. Two more call CybeLorModalDisabledButtonsPreview with
 * isSearching off and on.
 */
package app.cybelor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.documents.CybeLorUiState
import app.documents.DocumentListUIData
import app.layout.rememberScreenInfo
import app.search.SearchUIData
import categoryui.CategoryUiData
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.DocumentCategory

internal object CybeLorModalSingletons {
    val modalLambda2 = @Composable {
        val appContext = LocalContext.current
        // The category name is read from string resources, so it follows the device locale.
        val category = DocumentCategory(appContext.getString(R.string.document_category_inbox),
                "all", 3, false)
        // Only this lambda fills categoryUiData, and its single category is also the only selected
        // key, through publicKey.
        val modalState = CybeLorUiState(
                currentPageIndex = 0,
                searchUiData = SearchUIData(),
                documentListUiData = DocumentListUIData(createItemList(3)),
                categoryUiData = CategoryUiData(
                        isEnabled = true,
                        allCategories = listOf(category),
                        selectedCategoryKeys = setOf(category.publicKey)))
        val pagerState = rememberPagerState {
            3
        }
        // The second argument is an empty lambda, so any callback the modal fires here changes
        // nothing.
        CybeLorModal(modalState, { /* no-op */ }, pagerState, rememberCoroutineScope(),
                rememberScreenInfo(), usePlatformDefaultWidth = true)
    }
    val modalLambda3 = @Composable {
        // Unlike modalLambda2, search is active and categoryUiData keeps its default.
        val modalState = CybeLorUiState(
                currentPageIndex = 0,
                searchUiData = SearchUIData(isSearching = true),
                documentListUiData = DocumentListUIData(createItemList(3)))
        val pagerState = rememberPagerState {
            3
        }
        CybeLorModal(modalState, { /* no-op */ }, pagerState, rememberCoroutineScope(),
                rememberScreenInfo(), usePlatformDefaultWidth = true)
    }
    val modalLambda4 = @Composable {
        CybeLorModalDisabledButtonsPreview(isSearching = false)
    }
    val modalLambda5 = @Composable {
        CybeLorModalDisabledButtonsPreview(isSearching = true)
    }
    /**
     * The RowScope receiver lets this serve as row content, such as a button body, and the text
     * takes the theme background color.
     */
    val buttonTextLambda: @Composable RowScope.() -> Unit = {
        val appContext = LocalContext.current
        Text(text = appContext.getString(R.string.clear_all),
                color = MaterialTheme.colors.background)
    }
}
