// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. How a page is fitted into the viewer.
package com.pspdfkit.configuration.page;

public enum PageFitMode {
    FIT_TO_SCREEN,
    FIT_TO_WIDTH
}
