// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Kinds of PDF actions.
package com.pspdfkit.annotations.actions;

public enum ActionType {
    GOTO,
    URI,
    NAMED
}
