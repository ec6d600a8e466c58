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
 * Document viewer contract; page positions are plain ints, and the getters expose view state for
 * outline, pages, settings and thumbnails.
 */
public interface DocumentView2 {
    void applyAnnotation(SortType colors, SortListType annotationList);

    void handleAction(CoroutineScope scope, Function0<Unit> viewerAction);

    int indexOfTitle(String title);

    void insertPage(DocumentUiData page, int afterIndex);

    void reloadDocument();

    void setBookmarks(List<DocumentUiData> outline);

    void setPageIndex(int index);

    void setZoomLevel(int zoomLevel);

    void showPage(DocumentUiData page);

    int getCurrentPage();

    StateFlow<List<DocumentUiData>> getOutline();

    DocumentUiData getPage(int position);

    StateFlow<List<DocumentUiData>> getPageList();

    MutableStateFlow<List<DocumentUiData>> getSearchResults();

    SharedFlow<Unit> getSettings();

    StateFlow<List<DocumentUiData>> getThumbnails();
}
