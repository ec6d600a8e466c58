/*
 * Logs a failure while updating text block essentials, with the handler's page index and the
 * throwable attached. The collector argument is ignored, so no fallback value is emitted.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.ConvertedEditingResult
import com.pspdfkit.internal.contentediting.models.TextBlockEssentials
import com.pspdfkit.utils.PdfLog
import kotlinx.coroutines.flow.FlowCollector

internal class TextBlockEssentialsErrorLogger(
    private val handler: ContentEditingModeHandler,
) {
    fun invokeWithError(
        ownerActivity: FlowCollector<ConvertedEditingResult<List<TextBlockEssentials>>>,
        error: Throwable,
    ) {
        PdfLog.e("PSPDF.ContEditModeHand", "updateTextBlockEssentials(${handler.pageIndex})", error)
    }
}
