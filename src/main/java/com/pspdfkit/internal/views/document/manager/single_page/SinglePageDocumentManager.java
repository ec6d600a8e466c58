/*
 * Scales every page of the document to the view and stores the results, in page order, in
 * pageSizes for subclasses to read. Each page uses its own ratio: with fitWholePage the page must
 * fit both view dimensions, otherwise only the view width. The constructor stores the fit mode
 * before running the layout, so the sizes exist once construction returns.
 */
package com.pspdfkit.internal.views.document.manager.single_page;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.document.PdfDocument2;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.internal.views.document.manager.AbstractPageScroller;
import com.pspdfkit.utils.PdfLog;
import com.pspdfkit.utils.Size;

import java.util.ArrayList;

public abstract class SinglePageDocumentManager extends AbstractPageScroller {
    protected boolean fitWholePage;

    @Override
    protected void recomputeLayout() {
        float fitRatio;
        // Despite its name, this local holds the page count and sizes the list exactly.
        final int width = this.document.getPageCount();
        this.pageSizes = new ArrayList<>(width);
        for (int i = 0; i < width; ++i) {
            final Size pageSize = this.document.getPageSize(i);
            final float pageWidth = pageSize.width;
            final float pageHeight = pageSize.height;
            if (this.fitWholePage) {
                // Example: a 1080x1920 view and a 612x792 page give min(1.765, 2.424) = 1.765, so
                // the page becomes about 1080x1398; a 792x612 page in a 1080x600 view gives
                // min(1.364, 0.980) = 0.980, so the height limits it.
                fitRatio = Math.min(this.viewWidth / pageWidth, this.viewHeight / pageHeight);
            } else {
                // Width-only fit: the scaled page can be taller than the view, and vertical
                // scrolling then covers the rest.
                fitRatio = this.viewWidth / pageWidth;
            }
            PdfLog.d("LOG_TAG", "Page %d: %f x %f, new: %f x %f, ratio: %f", i, pageWidth, pageHeight, pageWidth * fitRatio, pageHeight * fitRatio, fitRatio);
            this.pageSizes.add(new Size(pageWidth * fitRatio, pageHeight * fitRatio));
        }
    }

    protected SinglePageDocumentManager(@NonNull DocumentView documentView,
                                        int viewWidth,
                                        int viewHeight,
                                        float minZoom,
                                        float maxZoom,
                                        float zoomScale,
                                        int pageSpacing,
                                        boolean fitWholePage,
                                        @NonNull PdfDocument2 document) {
        super(documentView, viewWidth, viewHeight, minZoom, maxZoom, zoomScale, pageSpacing, document);
        // recomputeLayout reads fitWholePage, so it has to be assigned before the call below.
        this.fitWholePage = fitWholePage;
        recomputeLayout();
    }

    @Override // com.pspdfkit.internal.views.document.manager.AbstractPageScroller
    public int getNearestPage(@IntRange(from = -1) int page) {
        // Returns -1 for every input, whatever the page argument.
        return -1;
    }
}
