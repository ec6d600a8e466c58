package com.pspdfkit.internal.undo.contentediting

import androidx.annotation.IntRange
import com.pspdfkit.internal.undo.IndexedEdit
import java.util.UUID

/**
 * Base class for all text block edit events.
 */
internal abstract class TextBlockEdit(
    @param:IntRange(from = 0) pageIndex: Int,
    val textBlockId: UUID,
) : IndexedEdit(pageIndex)
