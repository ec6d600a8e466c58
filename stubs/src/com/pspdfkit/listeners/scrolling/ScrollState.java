// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. State of the document's scrolling.
package com.pspdfkit.listeners.scrolling;

public enum ScrollState {
    IDLE,
    DRAGGED,
    SETTLING
}
