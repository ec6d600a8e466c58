/*
 * Connects JavaScript platform requests to a PdfFragment. Alerts become an AlertDialog, page and
 * URL requests go to the fragment, and mail shares the document with annotations flattened. A
 * button-icon import runs as a chain of asynchronous steps: it loads the widget annotation, opens
 * an image picker, then decodes the picked image and sets it as the push button's bitmap. The
 * annotation and buttonElement fields hold state between opening the picker and its callback. Each
 * subscription created along the way is passed to disposables.
 */
package com.pspdfkit.internal.ui.javascript

import J3.e
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.view.KeyEvent
import com.pspdfkit.R
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.WidgetAnnotation
import com.pspdfkit.annotations.actions.UriAction
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.image.BitmapUtils
import com.pspdfkit.document.image.ImagePicker
import com.pspdfkit.document.processor.PdfProcessorTask
import com.pspdfkit.document.sharing.DocumentSharingManager
import com.pspdfkit.document.sharing.SharingOptions
import com.pspdfkit.forms.PushButtonFormElement
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.document.image.ImagePickerHelper
import com.pspdfkit.internal.document.image.ImageSource
import com.pspdfkit.internal.document.javascript.JsAlertResult
import com.pspdfkit.internal.document.javascript.JsMailParams
import com.pspdfkit.internal.document.javascript.JsPlatformDelegate
import com.pspdfkit.internal.jni.NativeLicenseFeatures
import com.pspdfkit.internal.utilities.ResourceStringUtils
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.utils.PdfLog

internal open class PdfFragmentJsPlatformDelegate(val fragment: PdfFragment) : JsPlatformDelegate {

    private val disposables = G3.b_2()
    private var imagePicker: ImagePickerHelper? = null
    /**
     * Set when the picker opens for a push button, and cleared by resetPendingState in the picked,
     * cancelled and error callbacks.
     */
    private var annotation: WidgetAnnotation? = null
    private var buttonElement: PushButtonFormElement? = null

    private fun resetPendingState() {
        buttonElement = null
        annotation = null
    }

    /**
     * Returns OK as soon as the dialog is shown, without waiting for the user. It returns CANCEL
     * only when the fragment has no context.
     */
    override fun showAlert(title: String, message: String): JsAlertResult {
        if (fragment.context == null) {
            return JsAlertResult.CANCEL
        }
        val alertDialog =
            AlertDialog.Builder(fragment.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ResourceStringUtils.getString(fragment.requireContext(), R.string.pspdf__ok)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                .setOnKeyListener { dialogInterface: DialogInterface, keyCode: Int, _: KeyEvent? ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        dialogInterface.dismiss()
                        return@setOnKeyListener true
                    }
                    false
                }
                .create()
        alertDialog.show()
        return JsAlertResult.OK
    }

    override fun getPageIndex(): Int? = fragment.pageIndex

    /**
     * pageNumber is passed unchanged as the page index, and true is returned without checking the
     * outcome.
     */
    override fun setPage(pageNumber: Int): Boolean {
        fragment.setPageIndex(pageNumber, true)
        return true
    }

    /**
     * Navigation is handed to the fragment as a UriAction, and the method reports true whatever
     * happens after.
     */
    override fun launchUrl(url: String): Boolean {
        fragment.executeAction(UriAction(url))
        return true
    }

    /**
     * Fails only when there is no document or host activity. Otherwise the mail adapter shares the
     * document with annotations flattened.
     */
    override fun sendMail(jsMailParams: JsMailParams): Boolean {
        val document: PdfDocument? = fragment.document
        val activity = fragment.activity
        if (document == null || activity == null) {
            return false
        }

        DocumentSharingManager.shareDocument(MailSharingAdapter(activity, jsMailParams), document, SharingOptions(PdfProcessorTask.AnnotationProcessingMode.FLATTEN))
        return true
    }

    /**
     * Returns false when AcroForms is not licensed or there is no document or context. True only
     * means the annotation lookup was started, because the icon is applied later in callbacks.
     */
    override fun importButtonIcon(pageIndex: Int, widgetAnnotationId: Int): Boolean {
        if (!LicenseManager.getLicense().hasFeature(NativeLicenseFeatures.ACRO_FORMS)) {
            return false
        }
        val document: PdfDocument? = fragment.document
        if (document == null) {
            return false
        }
        val context = fragment.context ?: return false
        val disposable =
            document.annotationProvider
                .getAnnotationAsync(pageIndex, widgetAnnotationId)
                .s(F3.b_2.e())
                .x(
                    object : e<Annotation> {
                        override fun accept(annotation: Annotation) {
                            // Non-widget annotations are ignored silently. Widgets whose form
                            // element is not a push button log an error.
                            if (annotation !is WidgetAnnotation) {
                                return
                            }
                            val formElement = annotation.formElement
                            if (formElement !is PushButtonFormElement) {
                                PdfLog.e(TAG, "Can't import button icon: importButtonIcon action works only on push buttons.")
                                return
                            }
                            // These fields are kept until the picker reports back.
                            this@PdfFragmentJsPlatformDelegate.annotation = annotation
                            this@PdfFragmentJsPlatformDelegate.buttonElement = formElement
                            // A new helper is created on each call, replacing any earlier one held
                            // in imagePicker.
                            imagePicker = ImagePickerHelper(fragment.parentFragmentManager)
                            imagePicker?.setOnImagePickedListener(buildImagePickerCallback(context, formElement, annotation))
                            imagePicker?.show()
                        }
                    }
                )

        disposables.a(disposable)

        return true
    }

    /**
     * The listener captures context, element and annotation directly, so the decode step does not
     * depend on the pending fields, which are reset first.
     */
    private fun buildImagePickerCallback(context: Context, element: PushButtonFormElement, annotation: WidgetAnnotation) =
        object : ImageSource.ImagePickedListener {
            override fun onImagePicked(imageUri: Uri) {
                resetPendingState()
                // The lambda deletes the picker's temporary file for imageUri. A decoded bitmap
                // goes to IconBitmapConsumer, and a failure is logged by IconErrorConsumer.
                val disposable = BitmapUtils.decodeBitmapAsync(context, imageUri)
                    .m { ImagePicker.deleteTemporaryFile(context, imageUri) }
                    .J(IconBitmapConsumer(element, this@PdfFragmentJsPlatformDelegate, annotation), IconErrorConsumer.instance)
                disposables.a(disposable)
            }

            override fun onImagePickerCancelled() {
                resetPendingState()
            }

            override fun onCameraPermissionDeclined(permanent: Boolean) {}

            override fun onImagePickerUnknownError() {
                resetPendingState()
            }
        }

    fun disposeRequests() {
        disposables.e()
    }

    fun checkAcroFormsLicense() {
        LicenseManager.getLicense().hasFeature(NativeLicenseFeatures.ACRO_FORMS)
    }

    internal class IconBitmapConsumer(private val element: PushButtonFormElement, private val delegate: PdfFragmentJsPlatformDelegate, private val annotation: WidgetAnnotation) : e<Bitmap> {
        /**
         * After the bitmap is set, the fragment is notified that this annotation changed.
         */
        override fun accept(bitmap: Bitmap) {
            element.setBitmap(bitmap)
            delegate.fragment.notifyAnnotationHasChanged(annotation)
        }
    }

    internal class IconErrorConsumer : e<Throwable> {
        companion object {
            /**
             * One shared instance is enough because the consumer holds no state.
             */
            val instance = IconErrorConsumer()
        }

        override fun accept(throwable: Throwable) {
            PdfLog.e(TAG, throwable, "Can't import button icon: Bitmap decoding failed.")
        }
    }

    companion object {
        /**
         * Log tag used by the push-button check and the nested error consumer.
         */
        const val TAG = "PSPDF.PdfFragJsPlatDel"
    }
}
