/*
 * Shows a modal dialog where the user searches document categories, toggles them and then closes
 * it. The search text is kept as local state, and every recomposition filters
 * categoryUiData.allCategories by it and passes the result to three stacked sections: a header
 * with the search bar, a scrolling list and a footer with a done button. Selection is not stored
 * here; rows are marked from categoryUiData.selectedCategoryKeys and hand clicks to
 * onCategorySelected, so the caller must update that set for a toggle to show. Dismissing the
 * dialog and pressing done both call onDone.
 */
package app.categories.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.theme.AppTheme
import app.ui.components.searchBar
import app.ui.support.itemsWithDividers
import categoryui.CategoryUiData
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.DocumentCategory

@Composable
fun selectCategoryDialog(
    categoryUiData: CategoryUiData,
    onCategorySelected: (String, Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // Starts empty, and every string contains the empty string, so at first all categories are
    // listed; remember keeps the text across recompositions but not once the dialog leaves
    // composition.
    var searchText by remember { mutableStateOf("") }
    // Only categories whose shown label contains the search text, ignoring case
    val context = LocalContext.current
    // Filtering keeps the order of allCategories and, for the "all" entry, matches against the
    // localized text, so a search hits the same words the row displays.
    val categories = categoryUiData.allCategories.filter {
        (if (it.publicKey != "all") it.label else context.getString(R.string.global_allDocuments))
            .contains(searchText, true)
    }

    // Tapping outside or pressing back goes through onDone, exactly like the done button.
    Dialog(onDismissRequest = onDone) {
        // Caps the whole dialog at 717dp; the list below is capped at 500dp, leaving room for the
        // header and the 95dp footer.
        Column(
            modifier = Modifier
                .background(AppTheme.colors.surface)
                .sizeIn(maxHeight = 717.dp)
        ) {
            showHeader(searchText) {
                // Writing the state triggers recomposition, which reruns the filter above with the
                // new text.
                searchText = it
            }
            // Gets the filtered list but the full set of selected keys, so categories hidden by a
            // search keep their selection.
            showCategoriesList(
                categories,
                categoryUiData.selectedCategoryKeys,
                onCategorySelected
            )
            showFooter(onDone)
        }
    }
}

@Composable
private fun showHeader(searchText: String, onValueChanged: (String) -> Unit) {
    val context = LocalContext.current
    return Column(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = context.getString(R.string.documentDetails_selectCategories_requiredCategoriesTitle),
            style = AppTheme.typography.title,
            modifier = Modifier.padding(bottom = 18.dp)
        )
        searchBar(
            value = searchText,
            onValueChange = onValueChanged
        )
    }
}

@Composable
private fun showCategoriesList(
    categories: List<DocumentCategory>,
    selectedCategoryKeys: Set<String>,
    onCategorySelected: (String, Boolean) -> Unit
) =
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .sizeIn(maxHeight = 500.dp)
    ) {
        // The index refers to the filtered list passed in, so the lookup must use that same list.
        itemsWithDividers(categories) { index ->
            val category = categories[index]
            CategoryDialogItem(
                // The "all" category shows a localized label instead of its own
                category = category.label.let {
                    // Uses the same "all" key test as the search filter, keeping displayed and
                    // searched labels in step.
                    if (category.publicKey != "all")
                        category.label else
                        LocalContext.current.getString(R.string.global_allDocuments)

                },
                count = category.numAssignedDocuments,
                key = category.publicKey,
                selected = selectedCategoryKeys.contains(category.publicKey),
                onClick = onCategorySelected
            )
        }
    }

@Composable
private fun showFooter(
    onDone: () -> Unit
) {
    val context = LocalContext.current
    return Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(95.dp)
            .background(
                color = AppTheme.colors.background
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {

        Text(
            text = context.getString(R.string.selectCategoryDialog_requiredCategoryNote),
            style = AppTheme.typography.body,
            color = Color.Gray,
            modifier = Modifier.padding(start = 23.dp, top = 8.dp)
        )
        // A weighted spacer takes all leftover width, pushing the done button to the far end with
        // the note at the start.
        Spacer(modifier = Modifier.weight(1f, fill = true))
        TextButton(onClick = onDone) {
            Text(
                text = context.getString(R.string.global_button_done),
                style = AppTheme.typography.button,
                color = AppTheme.colors.primary,
                modifier = Modifier.padding(end = 23.dp)
            )
        }
    }
}
