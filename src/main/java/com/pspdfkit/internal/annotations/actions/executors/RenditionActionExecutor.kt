/*
 * Forwards a rendition action to the media player of the page that holds the action's screen
 * annotation. executeAction resolves that annotation asynchronously, looks up its page view in
 * documentView, and passes the action on if the page has a player. A failed lookup is only logged.
 * The method returns false only when no document is loaded.
 */
package com.pspdfkit.internal.annotations.actions.executors

import J3.e
import com.pspdfkit.annotations.ScreenAnnotation
import com.pspdfkit.annotations.actions.ActionSender
import com.pspdfkit.annotations.actions.RenditionAction
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.utils.PdfLog

/**
 * Executor for executing [RenditionAction]s on the provided [DocumentView].
 *
 * @param documentView The [DocumentView] which should be used to trigger the Actions.
 */
class RenditionActionExecutor(private val documentView: DocumentView) : ActionExecutor<RenditionAction> {

    override fun executeAction(action: RenditionAction, actionSender: ActionSender?): Boolean {
        val document = documentView.document ?: return false

        action.getScreenAnnotationAsync(document)
                .s(F3.b_2.e())
                .y(e<Any?> { screenAnnotation ->
                    val screenAnnotation = screenAnnotation as ScreenAnnotation
                    val pageView = documentView.getPageView(screenAnnotation.pageIndex)
                    // The page view can be null. With no page view or no media player, the action
                    // is dropped without any log entry.
                    val mediaPlayer = pageView?.mediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.onRenditionAction(action)
                    }
                }, RenditionActionErrorHandler)

        return true
    }

    private object RenditionActionErrorHandler : e<Throwable> {
        override fun accept(throwable: Throwable) {
            // The throwable is not passed to the log, only this fixed message.
            PdfLog.e("PSPDF.RenditionActExec", "Trying to execute RenditionAction not pointing to any Screen annotation.")
        }
    }
}
