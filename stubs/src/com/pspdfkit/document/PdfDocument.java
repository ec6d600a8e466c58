// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. An opened PDF document; the parsing is handed on to Apache PDFBox.
package com.pspdfkit.document;

import android.graphics.RectF;
import android.util.Pair;
import android.util.SizeF;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.UriAction;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

    /** The links of a page that open a URI: each area (PDF points, y upwards) with its action. */
    public List<Pair<RectF, Action>> getPageLinks(int pageIndex) {
        List<Pair<RectF, Action>> links = new ArrayList<>();
        synchronized (pdDocument) {
            try {
                for (PDAnnotation annotation : pdDocument.getPage(pageIndex).getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink)) continue;
                    PDAction action = ((PDAnnotationLink) annotation).getAction();
                    if (!(action instanceof PDActionURI)) continue;
                    PDRectangle box = annotation.getRectangle();
                    links.add(new Pair<>(new RectF(box.getLowerLeftX(), box.getUpperRightY(),
                            box.getUpperRightX(), box.getLowerLeftY()), new UriAction(((PDActionURI) action).getURI())));
                }
            } catch (IOException e) {
                // A page whose annotations cannot be read has no links.
            }
        }
        return links;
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
