// Stand-in for the PDF SDK (com.pspdfkit, a PDF renderer that no registry serves): written from the
// app's calls only. Called before the viewer runs an action (a tapped link...); returning true
// marks the action as handled, so the viewer does nothing more with it.
package com.pspdfkit.document;

import com.pspdfkit.annotations.actions.Action;

public interface DocumentActionListener {
    boolean onExecuteAction(Action action);
}
