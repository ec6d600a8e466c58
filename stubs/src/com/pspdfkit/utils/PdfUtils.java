// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Helpers for rectangles in PDF points (y upwards, so top > bottom).
package com.pspdfkit.utils;

import android.graphics.RectF;

import java.util.List;

public final class PdfUtils {
    private PdfUtils() {
    }

    /** The smallest PDF rectangle that holds every given one; an empty list gives an empty rect. */
    public static RectF createPdfRectUnion(List<RectF> rects) {
        if (rects.isEmpty()) return new RectF();
        RectF union = new RectF(rects.get(0));
        for (RectF rect : rects) {
            union.left = Math.min(union.left, Math.min(rect.left, rect.right));
            union.right = Math.max(union.right, Math.max(rect.left, rect.right));
            union.top = Math.max(union.top, Math.max(rect.top, rect.bottom));
            union.bottom = Math.min(union.bottom, Math.min(rect.top, rect.bottom));
        }
        return union;
    }
}
