package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.internal.contentediting.models.TextStyle

/**
 * Converts this text block to the data that can be used for the undo/redo operation.
 */
internal fun TextBlock.toUndoData(): UndoData = style.toUndoData()

/**
 * Converts this text style to the data that can be used for the undo/redo operation.
 */
internal fun TextStyle.toUndoData(): UndoData = UndoData(pageIndex, contentStyle, textLayout)
