// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Holds the hits of a search and the selected one, and draws them over the page.
package com.pspdfkit.ui.search;

import android.content.Context;
import android.graphics.RectF;
import android.util.Pair;

import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultHighlighter extends PdfDrawableProvider {
    /**
     * These highlight colours are fixed and the context is never used for styling, whereas the
     * SDK's highlighter takes its colours from the context's theme.
     */
    private static final int RESULT_COLOR = 0x66FFEB3B;
    private static final int SELECTED_COLOR = 0x99FF9800;

    private final Context context;
    private final List<SearchResult> searchResults = new ArrayList<>();
    private SearchResult selectedSearchResult;

    public SearchResultHighlighter(Context context) {
        this.context = context;
    }

    public synchronized void setSearchResults(List<SearchResult> results) {
        searchResults.clear();
        searchResults.addAll(results);
        if (selectedSearchResult != null && !searchResults.contains(selectedSearchResult)) {
            selectedSearchResult = null;
        }
        notifyDrawablesChanged();
    }

    public synchronized void setSelectedSearchResult(SearchResult result) {
        selectedSearchResult = result;
        notifyDrawablesChanged();
    }

    public synchronized void clearSearchResults() {
        searchResults.clear();
        selectedSearchResult = null;
        notifyDrawablesChanged();
    }

    public synchronized List<SearchResult> getSearchResults() {
        return Collections.unmodifiableList(new ArrayList<>(searchResults));
    }

    public synchronized SearchResult getSelectedSearchResult() {
        return selectedSearchResult;
    }

    @Override
    public synchronized List<Pair<RectF, Integer>> getDrawablesForPage(int pageIndex) {
        List<Pair<RectF, Integer>> drawables = new ArrayList<>();
        for (SearchResult result : searchResults) {
            if (result.pageIndex != pageIndex) continue;
            int color = result == selectedSearchResult ? SELECTED_COLOR : RESULT_COLOR;
            for (RectF rect : result.textBlock.pageRects) drawables.add(new Pair<>(rect, color));
        }
        return drawables;
    }
}
