// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Where a document is opened from.
package com.pspdfkit.document;

import com.pspdfkit.document.providers.DataProvider;

public final class DocumentSource {
    private final DataProvider dataProvider;

    public DocumentSource(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }
}
