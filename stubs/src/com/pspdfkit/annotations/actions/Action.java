// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. An action of the document, run when e.g. a link is tapped.
package com.pspdfkit.annotations.actions;

public abstract class Action {
    public abstract ActionType getType();
}
