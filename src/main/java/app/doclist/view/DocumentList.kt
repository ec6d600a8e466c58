/*
 * Shows documents in a LazyColumn with dividers between rows. Each row is built by documentItem
 * with the shared search state and is never drawn as selected.
 */
package app.doclist.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.document.DocumentUiData
import app.search.SearchUIData
import app.ui.support.itemsWithDividers

/**
 * A list of document rows with dividers. Each callback gets the row's stationDocumentId; a null
 * info callback hides the info icons.
 */
@Composable
fun DocumentList(
    documents: List<DocumentUiData>,
    searchUiData: SearchUIData,
    modifier: Modifier = Modifier,
    iconSize: Dp = 44.dp,
    onSelectDocument: (String) -> Unit = {},
    onClickErrorIcon: ((String) -> Unit)? = null,
    onClickInfoIcon: ((String) -> Unit)? = null,
) {
    LazyColumn(modifier = modifier) {
        // itemsWithDividers hands over only an index, so the row's document is looked up in
        // documents.
        itemsWithDividers(documents) { index ->
            val document = documents[index]
            // The error callback is always passed and does nothing when onClickErrorIcon is null,
            // whereas the info callback itself becomes null.
            documentItem(
                document = document,
                searchUIData = searchUiData,
                isSelected = false,
                iconSize = iconSize,
                onClick = { onSelectDocument(document.stationDocumentId) },
                onErrorClick = { onClickErrorIcon?.invoke(document.stationDocumentId) },
                onInfoClick = onClickInfoIcon?.let { { it(document.stationDocumentId) } },
            )
        }
    }
}
