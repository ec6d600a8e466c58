package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.TextAlignment
import java.util.UUID

/**
 * Edit event for text block alignment.
 *
 * @param oldAlignment Text block alignment before the change was made.
 * @param newAlignment Text block alignment after the change was made.
 */
internal class AlignmentEdit(
    pageIndex: Int,
    textBlockId: UUID,
    private val oldAlignment: TextAlignment,
    private val newAlignment: TextAlignment,
) : TextBlockEdit(pageIndex, textBlockId) {
    /**
     * Undo yields the alignment from before the change and redo the one after, so one edit serves
     * both directions.
     */
    fun getAlignment(undo: Boolean) = if (undo) oldAlignment else newAlignment
}
