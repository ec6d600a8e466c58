/*
 * Logs a text block rendering error for the handler's page. It includes only the error's string
 * form, not its stack trace.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.utils.PdfLog
import kotlinx.coroutines.flow.FlowCollector

internal class TextBlockRenderingErrorLogger(
    private val handler: ContentEditingModeHandler,
) {
    fun invokeWithError(ownerActivity: FlowCollector<Any?>, error: Throwable) {
        PdfLog.e("PSPDF.ContEditModeHand", "Error on textblock rendering page ${handler.pageIndex}: $error")
    }
}
