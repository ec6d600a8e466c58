// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. An opened PDF document; the parsing is handed on to Apache PDFBox.
package com.pspdfkit.document;

import android.util.SizeF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfDocument {
    private final PDDocument pdDocument;
    private final DocumentSource documentSource;
    private final String uid;

    PdfDocument(PDDocument pdDocument, DocumentSource documentSource) {
        this.pdDocument = pdDocument;
        this.documentSource = documentSource;
        this.uid = documentSource.getDataProvider().getUid();
    }

    public int getPageCount() {
        synchronized (pdDocument) {
            return pdDocument.getNumberOfPages();
        }
    }

    /** Size of a page in PDF points (its crop box). */
    public SizeF getPageSize(int pageIndex) {
        synchronized (pdDocument) {
            PDRectangle box = pdDocument.getPage(pageIndex).getCropBox();
            return new SizeF(box.getWidth(), box.getHeight());
        }
    }

    public String getUid() {
        return uid;
    }

    public DocumentSource getDocumentSource() {
        return documentSource;
    }

    /** The parsed document; callers lock on it, since PDFBox is not thread-safe. */
    public PDDocument getPdDocument() {
        return pdDocument;
    }
}
