/*
 * Shows or hides the annotations that a hide action targets. executeAction fetches those
 * annotations asynchronously from the document view's document. It rewrites each annotation's
 * visibility flags and then hands the whole list back to documentView in one update. Failures only
 * reach HideActionErrorHandler, which logs them. The method returns false only when no document is
 * loaded.
 */
package com.pspdfkit.internal.annotations.actions.executors

import J3.e
import android.annotation.SuppressLint
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationFlags
import com.pspdfkit.annotations.actions.ActionSender
import com.pspdfkit.annotations.actions.HideAction
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.utils.PdfLog

/**
 *
 * Executor for executing [HideAction]s on the provided [DocumentView].
 *
 * @param documentView The [DocumentView] which should be used to show or hide associated annotations.
 */
class HideActionExecutor(
        private val documentView: DocumentView
) : ActionExecutor<HideAction> {

    /**
     * The handle returned by the async chain is not kept, so the lint check for unused results is
     * silenced.
     */
    @SuppressLint("CheckResult")
    override fun executeAction(action: HideAction, actionSender: ActionSender?): Boolean {
        val document = documentView.document ?: return false
        action.getAnnotationsAsync(document)
                .N(F3.b_2.e())
                .T(e<Any?> { attachedAnnotations ->
                    val annotationsAsList = attachedAnnotations as List<Annotation>
                    for (annotation in annotationsAsList) {
                        val flags = annotation.flags
                        // INVISIBLE and NOVIEW are cleared for both show and hide, so afterwards
                        // only HIDDEN decides visibility. For example, an annotation with NOVIEW
                        // that the action shows ends with none of the three flags.
                        flags.remove(AnnotationFlags.INVISIBLE)
                        flags.remove(AnnotationFlags.NOVIEW)
                        if (action.shouldHide()) {
                            flags.add(AnnotationFlags.HIDDEN)
                        } else {
                            flags.remove(AnnotationFlags.HIDDEN)
                        }
                        // Assigning the set back stores the edited flags on the annotation.
                        annotation.flags = flags
                    }
                    // The update is made once for the whole batch, after every annotation's flags
                    // are set.
                    documentView.updateAnnotations(annotationsAsList)
                }, HideActionErrorHandler)
        return true
    }

    private object HideActionErrorHandler: e<Throwable> {
        override fun accept(throwable: Throwable) {
            PdfLog.e("PSPDF.HideActionExec", throwable, "Error while executing hide action.")
        }
    }

}
