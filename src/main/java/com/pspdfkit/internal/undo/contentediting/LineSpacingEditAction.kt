/*
 * Replays a recorded line spacing change: undo sets the edit's old spacing and redo its new one,
 * either of which may be null. The spacing is set through the content editing handler first; only
 * then is the matching page handler, if any, told the block changed, asked to refresh it and given
 * its line spans.
 */
package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.specialMode.handler.ContentEditingHandler
import com.pspdfkit.internal.undo.BaseUndoExecutor
import com.pspdfkit.undo.exceptions.UndoEditFailedException

/**
 * Editor that is responsible for applying or removing line spacing edits.
 */
internal class LineSpacingEditAction(
    private val handler: ContentEditingHandler,
    listener: BaseUndoExecutor.UndoExecutorListener<LineSpacingEdit>?,
) : ContentEditAction<LineSpacingEdit>(LineSpacingEdit::class.java, listener) {

    override fun undo(edit: LineSpacingEdit) = applyEdit(edit, true)

    override fun redo(edit: LineSpacingEdit) = applyEdit(edit, false)

    private fun applyEdit(edit: LineSpacingEdit, undo: Boolean) {
        try {
            // A block not found on that page makes the edit a silent no-op.
            val textBlock = handler.findTextBlock(edit.index, edit.textBlockId) ?: return
            val handler = handler.pageHandlers.firstOrNull { it.pageIndex == edit.index }

            this.handler.setLineSpacing(textBlock, edit.getLineSpacing(undo))
            if (handler != null) {
                handler.onTextBlockChanged(textBlock, false, true)
                handler.refreshTextBlock(textBlock.id)
                handler.onNewLineSpans(textBlock, textBlock.lineSpans)
            }
        } catch (e: Exception) {
            // Any failure surfaces as UndoEditFailedException naming the direction.
            val operation = if (undo) "undo" else "redo"
            throw UndoEditFailedException("Content Editing $operation operation failed", e)
        }
    }
}
