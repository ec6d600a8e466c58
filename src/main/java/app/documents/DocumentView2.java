package app.documents;

import O5.K_2;

import R5.C_2;
import R5.M_2;

import app.document.DocumentUiData;
import app.functions.NodeFactory;
import app.sort.SortOrder;
import app.sort.SortType;

import java.util.List;

/**
 * Document viewer contract; page positions are plain ints, and the getters expose view state for
 * outline, pages, settings and thumbnails.
 */
public interface DocumentView2 {
    void applyAnnotation(SortType colors, SortOrder annotationList);

    void handleAction(K_2 scope, NodeFactory viewerAction);

    int indexOfTitle(String title);

    void insertPage(DocumentUiData page, int afterIndex);

    void reloadDocument();

    void setBookmarks(List outline);

    void setPageIndex(int index);

    void setZoomLevel(int zoomLevel);

    void showPage(DocumentUiData page);

    int getCurrentPage();

    M_2 getOutline();

    DocumentUiData getPage(int position);

    M_2 getPageList();

    C_2 getSearchResults();

    M_2 getSettings();

    M_2 getThumbnails();
}
