/*
 * Runs the handler's essentials command for its current page index and emits the converted result
 * exactly once. Exceptions from the conversion propagate to the caller.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.models.TextBlockEssentials
import kotlinx.coroutines.flow.FlowCollector

internal class TextBlockEssentialsCollector(
    private val handler: ContentEditingModeHandler,
) {
    suspend fun invokeWithCollector(ownerActivity: FlowCollector<ConvertedEditingResult<List<TextBlockEssentials>>>) {
        val result = handler.textBlockEssentialsCommand.convert(handler.pageIndex)
        ownerActivity.emit(result)
    }
}
