/*
 * Routes JavaScript print requests to the activity host: with showUi it opens the print dialog,
 * otherwise it prints directly using the given options.
 */
package com.pspdfkit.internal.ui.javascript

import com.pspdfkit.internal.document.javascript.JsPlatformDelegate
import com.pspdfkit.internal.document.javascript.JsPrintParams
import com.pspdfkit.internal.ui.PdfActivityHost

internal class PdfUiJsPlatformDelegate(private val pdfUiImpl: PdfActivityHost) : JsPlatformDelegate {
    override fun print(jsPrintParams: JsPrintParams): Boolean {
        if (jsPrintParams.showUi) {
            pdfUiImpl.showPrintDialog()
        } else {
            pdfUiImpl.performPrint(jsPrintParams.printOptions)
        }
        // Reports true on both branches.
        return true
    }
}
