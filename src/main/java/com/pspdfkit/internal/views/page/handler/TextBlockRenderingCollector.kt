/*
 * Handles one rendered text block by counting it, storing its render command under the block's id
 * with the request id, and refreshing.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.command.TextBlockRenderCommand
import kotlin.jvm.internal.Ref

internal class TextBlockRenderingCollector(
    private val rendered: Ref.IntRef,
    private val handler: ContentEditingModeHandler,
    private val requestId: Long,
) {
    fun invokeWithResult(result: ConvertedEditingResult<TextBlockRenderCommand>) {
        rendered.element++
        handler.renderings[result.convertedResult.id] =
            ContentEditingModeHandler.TextBlockRenderingEntry(result.convertedResult, requestId)
        // The refresh follows every stored entry, so a rendering for an id already present has
        // replaced the old entry first.
        handler.refreshRenderings()
    }
}
