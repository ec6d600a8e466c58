/*
 * Logs a failure from text block detail parsing, tagged with the handler's page index and the
 * throwable. The collector argument is unused, so nothing is emitted in its place.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.utils.PdfLog
import kotlinx.coroutines.flow.FlowCollector
import java.util.UUID

internal class TextBlockDetailsErrorLogger(
    private val handler: ContentEditingModeHandler,
) {
    fun invokeWithError(
        ownerActivity: FlowCollector<HashMap<UUID, TextBlock>>,
        error: Throwable,
    ) {
        PdfLog.e("PSPDF.ContEditModeHand", "parseTextBlockDetails(${handler.pageIndex})", error)
    }
}
