// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Scrolling events of a PdfFragment.
package com.pspdfkit.listeners.scrolling;

public interface DocumentScrollListener {
    void onScrollStateChanged(ScrollState state);

    void onDocumentScrolled(int dx, int dy, int currX, int currY, int maxX, int maxY);
}
