// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. A grid of the document's pages (a labelled cell per page); a tap on a cell is
// reported to the OnPageClickListener, and the current page's cell is marked selected.
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

/**
 * Each page's cell is a plain white or light grey box labelled with its page number, where the
 * SDK's grid draws a rendered thumbnail image of every page; the configuration passed to
 * setDocument is only stored here, not applied.
 */
public class PdfThumbnailGrid extends RelativeLayout {
    public interface OnPageClickListener {
        void onPageClick(PdfThumbnailGrid thumbnailGrid, int pageIndex);
    }

    private static final int COLUMNS = 3;

    private final GridLayout grid;
    private PdfDocument document;
    private PdfConfiguration configuration;
    private OnPageClickListener onPageClickListener;
    private int selectedPage = -1;

    public PdfThumbnailGrid(Context context) {
        this(context, null);
    }

    public PdfThumbnailGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfThumbnailGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ScrollView scrollView = new ScrollView(context);
        grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        scrollView.addView(grid);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDocument(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
        this.configuration = configuration;
        grid.removeAllViews();
        int pageCount = document.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            final int pageIndex = i;
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(i + 1));
            cell.setGravity(Gravity.CENTER);
            cell.setMinHeight(200);
            cell.setMinWidth(150);
            cell.setBackgroundColor(Color.WHITE);
            cell.setOnClickListener(v -> {
                if (onPageClickListener != null) onPageClickListener.onPageClick(this, pageIndex);
            });
            grid.addView(cell);
        }
        markSelected();
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.onPageClickListener = listener;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void onPageChanged(PdfDocument document, int pageIndex) {
        selectedPage = pageIndex;
        markSelected();
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    /** The cell of a page, or null when the page has none. */
    public View getPageView(int pageIndex) {
        return pageIndex >= 0 && pageIndex < grid.getChildCount() ? grid.getChildAt(pageIndex) : null;
    }

    private void markSelected() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            cell.setSelected(i == selectedPage);
            cell.setBackgroundColor(i == selectedPage ? Color.LTGRAY : Color.WHITE);
        }
    }
}
