/*
 * Draws one document entry inside a horizontal Row by handing everything to documentItem, and
 * turns its two callbacks into CybeLorEvent values keyed by the document's stationDocumentId.
 */
package app.cybelor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.doclist.view.documentItem
import app.document.DocumentUiData
import app.documents.CybeLorEvent
import app.search.SearchUIData

@Composable
fun CybeLorRow(
    document: DocumentUiData,
    searchUIData: SearchUIData,
    onAction: (CybeLorEvent) -> Unit,
    isSelected: Boolean,
    isEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Padding is 10dp at the start, 20dp at the end and 6dp top and bottom. The caller's modifier
    // ends up on documentItem, not on the Row, so the Row itself gets no size or padding.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(Modifier.padding(start = 10.dp, end = 20.dp))
        .then(Modifier.padding(vertical = 6.dp))

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        documentItem(
            document, searchUIData,
            isSelected, rowModifier, 0f.dp, isEnabled,  {
                // documentItem decides which user action triggers each lambda; here they only map
                // those actions to events.
                onAction(CybeLorEvent.SelectDocument(document.stationDocumentId))
            }, {
                onAction(CybeLorEvent.ErrorIconClick(document.stationDocumentId))
            }, null
        )
    }
}
