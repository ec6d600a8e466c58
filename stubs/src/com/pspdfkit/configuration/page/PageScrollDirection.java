// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Direction in which the pages of a document scroll.
package com.pspdfkit.configuration.page;

public enum PageScrollDirection {
    HORIZONTAL,
    VERTICAL
}
