/*
 * Wraps a flow of text blocks so that collecting it yields one render command result per block, in
 * source order. Nothing runs until collect is called. Each collection collects the source again
 * through a fresh mapper.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.Matrix
import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.command.TextBlockRenderCommand
import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.utils.Size
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextBlockRenderingFlow(
    private val source: Flow<TextBlock>,
    private val handler: ContentEditingModeHandler,
    private val matrix: Matrix,
    private val size: Size,
) : Flow<ConvertedEditingResult<TextBlockRenderCommand>> {
    /**
     * Failures from the source or from rendering propagate out of this call.
     */
    override suspend fun collect(collector: FlowCollector<ConvertedEditingResult<TextBlockRenderCommand>>) {
        source.collect(TextBlockRenderingMapper(collector, handler, matrix, size))
    }
}
