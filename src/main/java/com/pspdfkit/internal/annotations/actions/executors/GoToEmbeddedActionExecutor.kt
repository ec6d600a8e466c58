/*
 * Opens a PDF embedded in the current document in response to a go-to-embedded action.
 * executeAction checks for a path and a loaded document, then requests the embedded file by name
 * asynchronously. When the file arrives, openEmbeddedFile prepares a readable URI for it and, on
 * the main thread, replaces the fragment's document source with that URI and moves to the action's
 * page.
 */
package com.pspdfkit.internal.annotations.actions.executors

import J3.e
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.annotation.IntRange
import com.pspdfkit.annotations.actions.ActionSender
import com.pspdfkit.annotations.actions.GoToEmbeddedAction
import com.pspdfkit.document.DocumentSource
import com.pspdfkit.document.files.EmbeddedFile
import com.pspdfkit.document.providers.ContentResolverDataProvider
import com.pspdfkit.document.sharing.DocumentSharingProviderProcessor
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.ui.PdfFragment

/**
 * Executor for executing [GoToEmbeddedAction]s. Note : Multi GoTo actions as specified in the PDF standard
 * are currently not supported, only the destination within the embedded PDF is.
 */
class GoToEmbeddedActionExecutor(
    /** The fragment that should execute the given action  */
    private val fragment: PdfFragment
) : ActionExecutor<GoToEmbeddedAction> {

    override fun executeAction(action: GoToEmbeddedAction, actionSender: ActionSender?): Boolean {
        // A missing or empty path, or no loaded document, leaves nothing to open, so the caller
        // gets false.
        if (TextUtils.isEmpty(action.pdfPath) || this.fragment.document == null) {
            return false
        }

        val document = this.fragment.document!!
        document.embeddedFilesProvider.getEmbeddedFileWithFileNameAsync(action.pdfPath!!, true)
            .x(e { openEmbeddedFile(it, action.pageIndex) })
        // True only means the lookup was started; the document switch happens later, or not at all
        // if the lookup fails.
        return true
    }

    /**
     * The page index is applied to the embedded document, not the current one.
     */
    private fun openEmbeddedFile(fileToOpen: EmbeddedFile, @IntRange(from = 0) pageIndex: Int) {
        DocumentSharingProviderProcessor
            .prepareEmbeddedFileForSharing(this.fragment.requireContext(), fileToOpen)
            .L(LicenseManager.getThreading().getScheduler(10))
            .I(e { temporaryReadableUri ->
                Handler(Looper.getMainLooper()).post {
                    // This runs inside a main-looper post because the URI may be delivered on
                    // another thread. The source is set before the page index so that the index
                    // applies to the newly opened document.
                    this.fragment.setCustomPdfSource(DocumentSource(ContentResolverDataProvider(temporaryReadableUri)))
                    this.fragment.pageIndex = pageIndex
                }
            })
    }
}
