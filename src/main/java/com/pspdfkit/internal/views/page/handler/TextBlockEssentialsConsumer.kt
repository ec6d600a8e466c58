/*
 * Acts as the terminal collector for converted text block essentials. It passes each emitted
 * result straight to the handler.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.models.TextBlockEssentials
import kotlinx.coroutines.flow.FlowCollector

internal class TextBlockEssentialsConsumer(
    private val handler: ContentEditingModeHandler,
) : FlowCollector<ConvertedEditingResult<List<TextBlockEssentials>>> {
    fun storeTextBlockEssentials(onNext: ConvertedEditingResult<List<TextBlockEssentials>>) {
        // The converted list and the native result it was built from go to the handler together in
        // one call.
        handler.setTextBlockEssentials(onNext.convertedResult, onNext.nativeResult)
    }

    override suspend fun emit(value: ConvertedEditingResult<List<TextBlockEssentials>>) {
        storeTextBlockEssentials(value)
    }
}
