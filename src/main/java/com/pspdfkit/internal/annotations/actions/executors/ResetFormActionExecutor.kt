/*
 * Resets the form fields chosen by a reset-form action. executeAction asks the action for its
 * target fields asynchronously, using the view's document. ResetFormFieldsConsumer then hands
 * those fields, together with the action's exclude setting, to the document's form provider.
 * Errors go to ResetFormErrorHandler, which logs them. The method returns false only when no
 * document is loaded.
 */
package com.pspdfkit.internal.annotations.actions.executors

import J3.e
import com.pspdfkit.annotations.actions.ActionSender
import com.pspdfkit.annotations.actions.ResetFormAction
import com.pspdfkit.forms.FormField
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.utils.PdfLog

/**
 * Executor for [ResetFormAction]s on the provided [DocumentView].
 * @param documentView The [DocumentView] which should be used to fetch and set form fields.
 */
class ResetFormActionExecutor(private val documentView: DocumentView) : ActionExecutor<ResetFormAction> {


    override fun executeAction(action: ResetFormAction, actionSender: ActionSender?): Boolean {
        val document = documentView.document ?: return false
        action.getTargetFormFieldsAsync(document).E(F3.b_2.e())
                .J(ResetFormFieldsConsumer(document, action), ResetFormErrorHandler)
        return true
    }

    /**
     * The consumer keeps both the document and the action so that both are still available when
     * the fields arrive later.
     */
    private class ResetFormFieldsConsumer(private val documentModel: DocumentModel, private val action: ResetFormAction) : e<Any?> {
        private fun resetFields(formFields: List<FormField>) {
            // The exclude flag is forwarded unchanged, so the form provider decides how the list
            // is read.
            documentModel.formProvider.resetFormFields(formFields, action.shouldExcludeFormFields())
        }

        override fun accept(t: Any?) {
            // A result that is not a list would throw ClassCastException here.
            resetFields(t as List<FormField>)
        }
    }

    private object ResetFormErrorHandler: e<Throwable> {
        override fun accept(throwable: Throwable) {
            PdfLog.e("PSPDF.ResetFormActExec", throwable, "Error while resetting form fields.")
        }
    }
}
