/*
 * Reports how a text block rendering run for the handler's page ended. It logs the rendered count
 * against the expected total, for example "rendered 3/5".
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.utils.PdfLog
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class TextBlockRenderingCompletionLogger(
    private val handler: ContentEditingModeHandler,
    private val rendered: Ref.IntRef,
    private val total: Int,
) {
    fun invokeWithCompletion(ownerActivity: FlowCollector<Any?>, error: Throwable?) {
        // Only normal completion clears the handler's in-progress flag. Cancellation just logs and
        // leaves the flag set. Any other error is neither logged nor changes the flag here.
        if (error == null) {
            PdfLog.d(
                "PSPDF.ContEditModeHand",
                "Completed textblock rendering page ${handler.pageIndex} (rendered ${rendered.element}/$total)",
            )
            handler.isTextBlockRenderingInProgress = false
        } else if (error is CancellationException) {
            PdfLog.d(
                "PSPDF.ContEditModeHand",
                "Completed textblock rendering page ${handler.pageIndex} by cancellation (rendered ${rendered.element}/$total)",
            )
        }
    }
}
