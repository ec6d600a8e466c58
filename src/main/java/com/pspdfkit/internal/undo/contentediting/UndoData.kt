package com.pspdfkit.internal.undo.contentediting

import com.pspdfkit.internal.contentediting.models.ContentStyleType
import com.pspdfkit.internal.contentediting.models.TextLayout

/** Holds data that can be used for the restore operation. */
internal class UndoData(
    val pageIndex: Int,
    val contentStyle: ContentStyleType,
    val textLayout: TextLayout,
)
