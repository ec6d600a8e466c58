// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Opens a document from its DocumentSource.
package com.pspdfkit.document;

import android.content.Context;

import com.pspdfkit.document.providers.DataProvider;

import org.apache.pdfbox.Loader;

import java.io.IOException;

public final class PdfDocumentLoader {
    private PdfDocumentLoader() {
    }

    /** Reads and parses the whole document; throws IOException when it is not a readable PDF. */
    public static PdfDocument openDocument(Context context, DocumentSource source) throws IOException {
        DataProvider provider = source.getDataProvider();
        byte[] bytes = provider.read(provider.getSize(), 0);
        return new PdfDocument(Loader.loadPDF(bytes), source);
    }
}
