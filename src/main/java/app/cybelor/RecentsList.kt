/*
 * Builds the recents popup body: a centered title, two divider lines with an optional category bar
 * between them, and a document list whose item clicks reach onAction as RecentDocumentClicked
 * events. Each document's effectiveDate is blanked before it is listed. The category bar picks its
 * icon and label from whether categoryText is null.
 */
package app.cybelor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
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
import app.doclist.config.DocumentListConfig
import app.documents.RecentsPopupUiState
import app.documents.RecentDocumentClicked
import app.documents.ViewerEvent
import app.doclist.view.DocumentList
import app.theme.AppTheme

/**
 * Displays the layout for the list of recent documents, including its category bar.
 */
@Composable
fun RecentsList(uiState: RecentsPopupUiState, onAction: (ViewerEvent) -> Unit) {
    // Recent documents are listed without their effective date
    val documents = uiState.documents.map { it.copy(effectiveDate = "") }

    // Children start at the top-left; only the title overrides this with its own horizontal
    // centering.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title is centered through align inside the Column, with 12dp of space above and
        // below it.
        Text(
            text = stringResource(id = R.string.title_recents),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 12.dp),
            color = MaterialTheme.colors.onBackground,
            style = AppTheme.typography.body1
        )
        // A 1dp full-width Spacer painted with the divider color acts as a rule line.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppTheme.colors.divider)
        )
        // When categories are disabled, nothing sits between the two rules, so they stack into a
        // single 2dp band.
        if (uiState.isCategoriesEnabled) RecentsListCategoryBar(
            categoryText = uiState.categoryText
        )
        // This rule separates the category bar, or the first rule, from the document list.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppTheme.colors.divider)
        )

        // Each value the list emits is wrapped in RecentDocumentClicked before it reaches onAction.
        DocumentList(
            documents,
            DocumentListConfig(),
            Modifier,
            38.dp,
            { onAction(RecentDocumentClicked(it)) },
            null,
            null,
        )
    }
}

/**
 * Renders the category row; a null categoryText selects the outline icon and the generic
 * categories label.
 */
@Composable
private fun RecentsListCategoryBar(categoryText: String?) {
    Row(
        modifier = Modifier.padding(start = 12.dp, top = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For example, categoryText "Invoices" gives ic_category, while null gives
        // ic_category_outline.
        val imageId =
            if (categoryText == null) R.drawable.ic_category_outline else R.drawable.ic_category

        // Because contentDescription is null, accessibility services skip the icon and rely on the
        // label beside it.
        Icon(
            imageVector = ImageVector.vectorResource(id = imageId),
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterVertically),
            tint = AppTheme.colors.icon
        )

        // A null categoryText falls back to the localized generic label.
        val text = categoryText ?: stringResource(id = R.string.categories)
        // Long category text is cut after two lines and ends with an ellipsis.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = AppTheme.colors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = AppTheme.typography.caption
        )
    }
}
