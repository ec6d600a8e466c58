/*
 * Adapts a downstream collector to accept text blocks: each block is rendered by the handler with
 * the given matrix and size.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.Matrix
import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.command.TextBlockRenderCommand
import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.utils.Size
import kotlinx.coroutines.flow.FlowCollector

class TextBlockRenderingMapper(
    private val collector: FlowCollector<ConvertedEditingResult<TextBlockRenderCommand>>,
    private val handler: ContentEditingModeHandler,
    private val matrix: Matrix,
    private val size: Size,
) : FlowCollector<TextBlock> {
    override suspend fun emit(value: TextBlock) {
        // Rendering happens in the collecting coroutine, and the result is emitted before the next
        // block is taken. A failure here stops the source collection.
        val convertedResult = handler.createTextBlockRendering(value, matrix, size)
        collector.emit(convertedResult)
    }
}
