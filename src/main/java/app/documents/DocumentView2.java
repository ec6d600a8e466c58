package app.documents;

import app.document.DocumentUiData;
import app.sort.SortListType;
import app.sort.SortType;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.StateFlow;

/**
 * The station's documents for the viewer: the full, filtered and recent lists, the documents open
 * as tabs and the selected one; positions are plain ints.
 */
public interface DocumentView2 {
    void setSortType(SortType sortType, SortListType sortListType);

    void launchInitialLoad(CoroutineScope scope, Function0<Unit> callback);

    int indexOf(String stationDocumentId);

    void replaceAt(DocumentUiData document, int index);

    void reloadDocuments();

    void setDocuments(List<DocumentUiData> documents);

    void closeDocumentAt(int index);

    void select(int index);

    void addDocument(DocumentUiData document);

    int getSelectedIndex();

    StateFlow<List<DocumentUiData>> getRecentDocuments();

    DocumentUiData getDocumentAt(int index);

    StateFlow<List<DocumentUiData>> getStationDocuments();

    MutableStateFlow<List<DocumentUiData>> getFilteredDocuments();

    SharedFlow<Unit> getSelection();

    StateFlow<List<DocumentUiData>> getDocuments();
}
