/*
 * Shows modal alert dialogs from a companion object that doubles as a main-thread coroutine scope.
 * The untyped path (showAlert, showAlertAsync, showConfirmDialog) goes through buildAlertDialog,
 * which first dismisses a still-showing currentDialog, so only one such dialog is tracked at a
 * time. Confirming clears currentDialog and then runs the caller's completion. The typed path,
 * showTypedAlert, keeps at most one dialog per AlertDialogType in a map that dismissByType also
 * clears. Each dialog's message view is styled after it is shown.
 */
package app.cache

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleObserver
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlertDialogManager : LifecycleObserver {
    enum class AlertDialogType {
        WarningMode,
        VersionEnforcement
    }

    companion object : CoroutineScope {
        /**
         * Set when an untyped dialog is shown and cleared on confirm or on cancel in
         * showConfirmDialog, but not by the negative button.
         */
        var currentDialog: AlertDialog? = null
        /**
         * Entries are set to null on dismissal rather than removed, so a key can map to null.
         */
        private val dialogsByType: MutableMap<AlertDialogType, AlertDialog?> = mutableMapOf()

        // Dialogs are built and shown on the main thread
        private val scope = CoroutineScope(Dispatchers.Main)

        override val coroutineContext: CoroutineContext
            get() = scope.coroutineContext

        private fun addNegativeButton(dialog: AlertDialog, onCancel: (() -> Unit)?) {
            // The label is read from DocViewerApp.currentActivity's resources, and the !! throws
            // if that is null; onCancel runs before the dialog is dismissed.
            dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                DocViewerApp.currentActivity!!.resources.getString(R.string.cancel)
            ) { dialog, _ ->
                onCancel?.invoke()
                (dialog as Dialog).dismissSafely()
            }
        }


        private fun addPositiveButton(
            dialog: AlertDialog,
            confirmation: String,
            onConfirm: () -> Unit
        ) {
            // For example, "ok" becomes "OK" under the default locale.
            val confirmationText = confirmation.uppercase(Locale.getDefault())
            // The dialog is asked to close before onConfirm runs.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, confirmationText)
            { dialog, _ ->
                (dialog as Dialog).dismissSafely()
                onConfirm.invoke()
            }
        }

        private fun buildAlertDialog(
            context: Context,
            title: String,
            message: String?,
            showCancel: Boolean,
            confirmation: String,
            onConfirm: () -> Unit,
            onCancel: (() -> Unit)? = null
        ): AlertDialog {
            // A still-showing current dialog is dismissed and forgotten before the new one is
            // built, so untyped dialogs replace each other instead of stacking.
            if (currentDialog != null && currentDialog!!.isShowing) {
                currentDialog?.dismissSafely()
                currentDialog = null
            }
            val builder =
                AlertDialog.Builder(context, R.style.Theme_Contrast_AlertDialog)
            val dialog = builder.create()
            setTitleAndMessage(dialog, title, message)
            // With showCancel false, the confirm button is the only button.
            if (showCancel) {
                addNegativeButton(dialog, onCancel)
            }
            addPositiveButton(dialog, confirmation, onConfirm)
            return dialog
        }

        private fun setTitleAndMessage(dialog: AlertDialog, title: String, message: String?) {
            dialog.setTitle(title)
            dialog.setMessage(message)
        }

        private fun styleMessageView(dialog: AlertDialog) {
            if (dialog.window != null) {
                val messageView = dialog.window?.findViewById<TextView>(android.R.id.message)
                if (messageView != null) {
                    messageView.setTextAppearance(R.style.AlertDialogContent)
                    messageView.minWidth = 700
                    messageView.minHeight = 250
                }
            }
        }

        /**
         * Completion also runs on cancel, so showConfirmDialog callers get the same callback
         * whether the user confirms, presses back or touches outside.
         */
        private fun onCancelled(dialog: AlertDialog, completion: () -> Unit) {
            dialog.dismissSafely()
            currentDialog = null
            completion.invoke()
        }

        fun dismissByType(alertDialogType: AlertDialogType) {
            val smAlertDialog = getDialogsMap()[alertDialogType]
            smAlertDialog?.dismissSafely()
            // The key stays in the map with a null value; for a type with no dialog, nothing else
            // happens.
            getDialogsMap()[alertDialogType] = null
        }

        /**
         * Returns the live map itself, so changes made by callers are seen by showTypedAlert and
         * dismissByType.
         */
        fun getDialogsMap(): MutableMap<AlertDialogType, AlertDialog?> {
            return dialogsByType
        }

        /**
         * The same as showAlertAsync with no cancel callback; it returns before the dialog appears
         * because the work is launched.
         */
        fun showAlert(
            title: String,
            message: String?,
            confirmation: String,
            showCancel: Boolean,
            context: Context,
            completion: () -> Unit
        ) =
            showAlertAsync(title, message, confirmation, showCancel, context, completion, null)

        fun showAlertAsync(
            title: String,
            message: String?,
            confirmation: String,
            showCancel: Boolean,
            context: Context,
            completion: () -> Unit,
            onCancel: (() -> Unit)?
        ) {
            // Runs on the main dispatcher, so callers on any thread get the dialog built and shown
            // on the main thread after this call returns.
            launch {
                val onConfirm: () -> Unit = {
                    currentDialog = null
                    completion.invoke()
                }
                val dialog = buildAlertDialog(
                    context,
                    title,
                    message,
                    showCancel,
                    confirmation,
                    onConfirm,
                    onCancel
                )
                // Stored before showing so that a later buildAlertDialog can dismiss it.
                currentDialog = dialog
                dialog.showSafely()
                // Styled after showing because the message TextView is looked up in the dialog's
                // window; if it is not found, nothing changes.
                styleMessageView(dialog)
            }
        }

        /**
         * Shows a confirmation dialog with a title, content, and confirm button.
         *
         * @param title The title of the dialog.
         * @param message The message content of the dialog.
         * @param confirmation The text for the confirmation button.
         * @param context The context in which the dialog is created.
         * @param completion The function to invoke upon confirmation.
         */
        fun showConfirmDialog(
            title: String,
            message: String,
            confirmation: String,
            context: Context,
            completion: () -> Unit
        ) {
            launch {
                val onConfirm: () -> Unit = {
                    currentDialog = null
                    completion.invoke()
                }

                val dialog = buildAlertDialog(context, title, message, false, confirmation, onConfirm, null)
                currentDialog = dialog
                // Unlike showAlertAsync, touching outside cancels this dialog, and that goes
                // through onCancelled.
                dialog.setCanceledOnTouchOutside(true)
                dialog.setOnCancelListener { onCancelled(dialog, completion) }
                dialog.showSafely()
                styleMessageView(dialog)
            }
        }

        // Keeps one dialog per type; an older dialog of the same type is dismissed first
        fun showTypedAlert(
            title: String,
            message: String,
            confirmation: String,
            alertDialogType: AlertDialogType,
            context: Context,
            completion: () -> Unit
        ) {
            // Unlike the other show methods, this runs on the calling thread and bypasses
            // currentDialog, so a typed dialog and an untyped one can be open together.
            var smAlertDialog = getDialogsMap()[alertDialogType]
            smAlertDialog?.dismissSafely()
            smAlertDialog = null
            val builder =
                AlertDialog.Builder(context, R.style.Theme_Contrast_AlertDialog)
            val dialog = builder.create()
            setTitleAndMessage(dialog, title, message)
            // Confirming calls completion directly and leaves the map entry in place; only cancel
            // or dismissByType clears it.
            addPositiveButton(dialog, confirmation, completion)
            getDialogsMap()[alertDialogType] = dialog
            dialog.setCanceledOnTouchOutside(true)
            // Cancel runs the same completion as confirm, so a back press on a WarningMode alert
            // reports like a confirmation.
            dialog.setOnCancelListener {
                dialog.dismissSafely()
                smAlertDialog = null
                getDialogsMap()[alertDialogType] = null
                completion.invoke()
            }
            dialog.showSafely()
            styleMessageView(dialog)
        }
    }
}
