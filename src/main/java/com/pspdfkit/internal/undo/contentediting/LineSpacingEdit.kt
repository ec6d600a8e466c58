package com.pspdfkit.internal.undo.contentediting

import java.util.UUID

/**
 * Edit event for text line spacing.
 *
 * @param oldLineSpacing Text line spacing before the change was made.
 * @param newLineSpacing Text line spacing after the change was made.
 */
internal class LineSpacingEdit(
    pageIndex: Int,
    textBlockId: UUID,
    private val oldLineSpacing: Float?,
    private val newLineSpacing: Float?,
) : TextBlockEdit(pageIndex, textBlockId) {
    /**
     * Undo yields the spacing from before the change and redo the one after; either may be null.
     */
    fun getLineSpacing(undo: Boolean) = if (undo) oldLineSpacing else newLineSpacing
}
