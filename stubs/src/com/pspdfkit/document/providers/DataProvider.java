// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. A source of the bytes of a PDF document.
package com.pspdfkit.document.providers;

import java.io.IOException;

public interface DataProvider {
    /** Size of the document in bytes, or -1 when unknown. */
    long getSize();

    /** Reads up to size bytes starting at offset. */
    byte[] read(long size, long offset) throws IOException;

    /** A key that identifies the document's content. */
    String getUid();

    String getTitle();
}
