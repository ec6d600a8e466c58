package app.cybelor

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.document.DocumentUiData
import app.documents.CybeLorEvent
import app.search.SearchUIData
import app.ui.support.itemsWithDividers

@Composable
fun CybeLorList(
    documents: List<DocumentUiData>,
    selectedDocIds: List<String>,
    searchUIData: SearchUIData,
    onAction: (CybeLorEvent) -> Unit,
    isEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier
    ) {
        itemsWithDividers(documents) { index ->
            val doc = documents[index]
            // A row counts as selected when its stationDocumentId is in selectedDocIds; that list
            // is scanned once per composed row.
            CybeLorRow(
                doc,
                searchUIData,
                onAction,
                selectedDocIds.contains(doc.stationDocumentId),
                isEnabled
            )
        }
    }
}
