// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. A run of text on a page and the rectangles (PDF points, y upwards) it covers,
// one per line.
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import java.util.Collections;
import java.util.List;

public final class TextBlock {
    public final int pageIndex;
    public final String text;
    public final List<RectF> pageRects;

    public TextBlock(int pageIndex, String text, List<RectF> pageRects) {
        this.pageIndex = pageIndex;
        this.text = text;
        this.pageRects = Collections.unmodifiableList(pageRects);
    }
}
