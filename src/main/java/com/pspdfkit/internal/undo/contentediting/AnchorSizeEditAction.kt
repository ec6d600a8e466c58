/*
 * Replays a recorded anchor and font size change: undo uses the edit's old values and redo its new
 * ones. When a page handler shows the block's page, it applies the change and refreshes the block;
 * otherwise the text block model is updated directly. Failures are rethrown as
 * UndoEditFailedException.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.specialMode.handler.ContentEditingHandler
import com.pspdfkit.internal.undo.BaseUndoExecutor
import com.pspdfkit.undo.exceptions.UndoEditFailedException

/**
 * Editor that is responsible for applying or removing text anchor and size edits.
 */
internal class AnchorSizeEditAction(
    private val handler: ContentEditingHandler,
    listener: BaseUndoExecutor.UndoExecutorListener<AnchorSizeEdit>?,
) : ContentEditAction<AnchorSizeEdit>(AnchorSizeEdit::class.java, listener) {

    override fun undo(edit: AnchorSizeEdit) = applyEdit(edit, true)

    override fun redo(edit: AnchorSizeEdit) = applyEdit(edit, false)

    private fun applyEdit(edit: AnchorSizeEdit, undo: Boolean) {
        try {
            val textBlock = handler.findTextBlock(edit.index, edit.textBlockId) ?: return
            val handler = handler.pageHandlers.firstOrNull { it.pageIndex == edit.index }
            if (handler != null) {
                // A null anchor or size is passed on as null, and only the anchor's position is
                // handed over.
                handler.onAnchorAndSizeChanged(textBlock, edit.getAnchor(undo)?.position, edit.getSize(undo))
                handler.refreshTextBlock(textBlock.id)
            } else {
                // No page handler is showing this block, so the model is updated directly.
                edit.getAnchor(undo)?.let { textBlock.updateAnchor(it) }
                // changeFontSize returns a pair whose first value is the style to apply; a null
                // size or anchor skips that part.
                edit.getSize(undo)?.let { fontSize ->
                    textBlock.updateStyle(this.handler.changeFontSize(textBlock, fontSize).first, null)
                }
            }
        } catch (e: Exception) {
            val operation = if (undo) "undo" else "redo"
            throw UndoEditFailedException("Content Editing $operation operation failed", e)
        }
    }
}
