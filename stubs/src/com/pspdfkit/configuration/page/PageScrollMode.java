// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Whether pages scroll one at a time or as one continuous strip.
package com.pspdfkit.configuration.page;

public enum PageScrollMode {
    PER_PAGE,
    CONTINUOUS
}
