// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. One hit of a text search: its page and the text block it covers.
package com.pspdfkit.document.search;

import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;

public final class SearchResult {
    public final PdfDocument document;
    public final int pageIndex;
    public final TextBlock textBlock;

    public SearchResult(PdfDocument document, int pageIndex, TextBlock textBlock) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
    }
}
