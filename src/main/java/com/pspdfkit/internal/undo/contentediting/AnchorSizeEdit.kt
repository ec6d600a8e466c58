package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.TextAnchor
import java.util.UUID

/**
 * Edit event for text anchor and size.
 *
 * @param oldAnchor Text anchor before the change was made.
 * @param newAnchor Text anchor after the change was made.
 * @param oldSize Text font size before the change was made.
 * @param newSize Text font size after the change was made.
 */
internal class AnchorSizeEdit(
    pageIndex: Int,
    textBlockId: UUID,
    private val oldAnchor: TextAnchor?,
    private val newAnchor: TextAnchor?,
    private val oldSize: Float?,
    private val newSize: Float?,
) : TextBlockEdit(pageIndex, textBlockId) {
    /**
     * Undo yields the values from before the change and redo those after. Anchor and size are
     * separate, so either may be null alone.
     */
    fun getAnchor(undo: Boolean) = if (undo) oldAnchor else newAnchor
    fun getSize(undo: Boolean) = if (undo) oldSize else newSize
}
