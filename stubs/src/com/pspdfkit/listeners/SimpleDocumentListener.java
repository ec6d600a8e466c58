// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. A DocumentListener that ignores every event; override the ones wanted.
package com.pspdfkit.listeners;

import com.pspdfkit.document.PdfDocument;

public class SimpleDocumentListener implements DocumentListener {
    public SimpleDocumentListener() {
    }

    @Override
    public void onDocumentLoaded(PdfDocument document) {
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
    }

    @Override
    public void onPageChanged(PdfDocument document, int pageIndex) {
    }

    @Override
    public void onDocumentZoomed(PdfDocument document, int pageIndex, float scaleFactor) {
    }
}
