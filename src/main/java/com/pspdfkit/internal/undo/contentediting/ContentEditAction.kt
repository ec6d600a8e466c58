package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.undo.BaseUndoExecutor

/**
 * Base class for editors that are responsible for applying or removing a content editing edit.
 */
internal abstract class ContentEditAction<T : TextBlockEdit>(
    editClass: Class<T>,
    listener: BaseUndoExecutor.UndoExecutorListener<T>?,
) : BaseUndoExecutor<T>(editClass, listener) {

    /**
     * Always true. A block that has gone is handled by each action returning without change.
     */
    override fun canUndo(edit: T) = true
    override fun canRedo(edit: T) = true
}
