/*
 * Shows app-wide alert and confirmation dialogs and defers a logout alert until the app is in the
 * foreground again. The companion is a coroutine scope on the main dispatcher and holds shared
 * static state: `currentDialog` for dialogs built by `createAlertDialog`, a separately tracked
 * `pendingDialog`, and one deferred action. `showAlert` either shows the alert now or stores it in
 * `onForegroundAction`, which the observer runs once on ON_START. Confirming that alert, or having
 * no current activity, leads to `forceUserLogout`, which ends any session on IO and then navigates
 * on Main.
 */
package com.velmeria.vault.station_manager.helpers

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.logging.Analytics
import com.velmeria.vault.station_manager.objects.AppComponents
import com.velmeria.vault.station_manager.objects.VaultLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import java.util.Locale

/**
 * Instances only run and clear the deferred action. All other state lives in the companion, so
 * every observing instance drains the same shared action.
 */
class AlertDialogHelper : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        // The action is cleared only after it runs, so it fires at most once per deferral. Because
        // `showAlert` overwrites the field, only the latest deferred alert survives.
        onForegroundAction?.invoke()
        onForegroundAction = null
    }

    companion object : CoroutineScope {

        /**
         * Every `launch` in the companion starts on the main thread, which dialog creation and
         * display need.
         */
        private val scope = CoroutineScope(Dispatchers.Main)
        override val coroutineContext: CoroutineContext
            get() = scope.coroutineContext

        var pendingDialog: AlertDialog? = null
        var currentDialog: AlertDialog? = null
        var onForegroundAction: (() -> Unit)? = null

        /**
         * This only closes a dialog from `showTouchOutsideDismissAlert`. Nothing happens when none
         * is tracked.
         */
        fun dismissPendingDialog() {
            pendingDialog?.let { DialogVisibility.dismiss(it) }
            pendingDialog = null
        }

        private fun setCancelButton(dialog: AlertDialog, onCancel: (() -> Unit)?) {
            dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, DocViewerApp.context.resources.getString(R.string.cancel_button)
            ) { dialogInterface, _ ->
                onCancel?.invoke()
                // Cancel runs its callback before dismissing, while confirm dismisses first and
                // then calls back.
                DialogVisibility.dismiss(dialogInterface as Dialog)
            }
        }

        private fun setConfirmButton(dialog: AlertDialog, confirmation: String, onConfirm: () -> Unit) {

            // The button label is upper-cased with the device locale, so "ok" becomes "OK".
            // Locale-specific casing rules apply.
            val confirmText = confirmation.uppercase(Locale.getDefault())
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, confirmText) { dialogInterface, _ ->
                DialogVisibility.dismiss(dialogInterface as Dialog)
                onConfirm()
            }
        }

        private fun createAlertDialog(
            context: Context,
            title: String?,
            message: String?,
            showCancel: Boolean,
            confirmation: String,
            onConfirm: () -> Unit,
            onCancel: (() -> Unit)?
        ): AlertDialog {

            // A still-showing previous dialog is dismissed, so a new confirmation replaces it
            // rather than stacking on top.
            if (currentDialog?.isShowing == true) {
                currentDialog?.let { DialogVisibility.dismiss(it) }
                currentDialog = null
            }

            // `create()` builds the dialog without showing it. Callers show it after storing a
            // reference.
            return AlertDialog.Builder(context, R.style.AlertDialogBackground).create().also { dialog ->

                setDialogTitleAndMessage(dialog, title, message)
                if (showCancel) {
                    setCancelButton(dialog, onCancel)
                }
                setConfirmButton(dialog, confirmation, onConfirm)
            }
        }

        private fun createShowAlertAction(
            appComps: AppComponents,
            title: String,
            message: String,
            forceLogout: Boolean
        ) = {
            showAlertDialog(appComps, title, message, forceLogout)
        }

        private fun showAlertDialog(appComps: AppComponents, title: String, message: String, forceLogout: Boolean) {

            // Clears any showing dialog before choosing between a dialog and an immediate logout.
            if (currentDialog?.isShowing == true) {
                currentDialog?.dismiss()
                currentDialog = null
            }

            val activity = DocViewerApp.currentActivity
            if (activity != null) {

                val okText = DocViewerApp.context.resources.getString(R.string.alert_OK_button_title)
                // The completion runs both on OK and on a touch-outside cancel, so the user is
                // logged out either way.
                showConfirmationAlertDialogWithOnTouchOutsideDismiss(
                    title, message, okText, activity
                ) { forceUserLogout(appComps, forceLogout) }

            } else {
                // Without a current activity there is nothing to host a dialog, so logout happens
                // without asking.
                forceUserLogout(appComps, forceLogout)
            }
        }

        // Logs out in the background when a session exists, then navigates on the main thread.
        private fun forceUserLogout(appComps: AppComponents, forceLogout: Boolean) {
            launch {
                withContext(Dispatchers.IO) {
                    // With no vault, the block returns early and skips both logout and navigation.
                    val vault = VaultLookup.lookupVault(DocViewerApp.context) ?: return@withContext

                    val sessionHolder = appComps.getSessionHolder()
                    // With no auth session, logout is skipped but navigation still happens.
                    if (sessionHolder.getAuthSession() != null) {

                        // A non-null result is treated as an error and only logged, and navigation
                        // proceeds anyway.
                        LogoutHelper.logout(appComps, vault, DocViewerApp.context, forceLogout)?.let {
                            Analytics.logger.log("WARNING: error during logout: $it")
                        }
                    }

                    // Navigation switches back to Main inside the IO block, which waits for it to
                    // finish.
                    withContext(Dispatchers.Main) { DeepLinkRouter.navigateToDefault(DocViewerApp.context) }
                }
            }
        }

        private fun setDialogTitleAndMessage(dialog: AlertDialog, title: String?, message: String?) {

            dialog.setTitle(title)
            dialog.setMessage(message)
        }

        private fun styleMessageView(dialog: AlertDialog) {

            if (dialog.window != null) {

                // The message view lives in the dialog window, so this is called after showing. If
                // the view is missing, default styling stays.
                val messageView = dialog.window?.findViewById<TextView>(android.R.id.message)
                if (messageView != null) {

                    messageView.setTextAppearance(R.style.AppTextAppearance_Body1)
                    // `minWidth` and `minHeight` take raw pixels, not density-scaled units.
                    messageView.minWidth = 700
                    messageView.minHeight = 250
                }
            }
        }

        fun showAlert(appComps: AppComponents, title: String, message: String, forceLogout: Boolean) {

            // When backgrounded, the alert is stored and shown from `onForeground` instead.
            if (!DocViewerApp.isInForeground) {

                // Deferred until onForeground runs
                onForegroundAction = createShowAlertAction(appComps, title, message, forceLogout)

            } else {

                showAlertDialog(appComps, title, message, forceLogout)
            }
        }

        /**
         * Same as the full variant but without a cancel callback. If `showCancel` is true, the
         * Cancel button still just dismisses.
         */
        fun showConfirmation(
            title: String,
            message: String?,
            confirmation: String,
            showCancel: Boolean,
            context: Context,
            completion: () -> Unit
        ) = showConfirmationAlertDialog(title, message, confirmation, showCancel, context, completion, null)

        fun showConfirmationAlertDialog(
            title: String,
            message: String?,
            confirmation: String,
            showCancel: Boolean,
            context: Context,
            completion: () -> Unit,
            cancel: (() -> Unit)?
        ) {
            // Display is launched asynchronously on Main, so the dialog is not yet showing when
            // this returns.
            launch {
                createAlertDialog(context, title, message, showCancel, confirmation, completion, cancel).also {
                    currentDialog = it
                    DialogVisibility.show(it)
                    styleMessageView(it)
                }
            }
        }

        fun showConfirmationAlertDialogWithOnTouchOutsideDismiss(
            title: String,
            message: String,
            confirmation: String,
            context: Context,
            completion: () -> Unit
        ) {
            launch {
                createAlertDialog(context, title, message, false, confirmation, completion, null).also {

                    currentDialog = it
                    // Touching outside cancels the dialog, and the cancel listener then runs the
                    // same completion as confirm. `dismiss()` from the confirm button does not
                    // trigger this listener, so completion runs once per path.
                    it.setCanceledOnTouchOutside(true)
                    it.setOnCancelListener { _ ->
                        DialogVisibility.dismiss(it)
                        currentDialog = null
                        completion()
                    }
                    DialogVisibility.show(it)
                    styleMessageView(it)
                }
            }
        }

        fun showTouchOutsideDismissAlert(
            title: String,
            message: String,
            confirmation: String,
            context: Context,
            completion: () -> Unit
        ) {

            // Unlike the confirmation variants, this does not hop to the main scope, so callers
            // must already be on the main thread.
            pendingDialog?.let { DialogVisibility.dismiss(it) }
            pendingDialog = null

            AlertDialog.Builder(context, R.style.AlertDialogBackground).create().also { dialog ->

                setDialogTitleAndMessage(dialog, title, message)
                setConfirmButton(dialog, confirmation, completion)
                // Stored so that `dismissPendingDialog` or the next call here can close it. The
                // cancel listener clears it again.
                pendingDialog = dialog

                dialog.setCanceledOnTouchOutside(true)
                dialog.setOnCancelListener {
                    DialogVisibility.dismiss(dialog)
                    pendingDialog = null
                    completion()
                }
                DialogVisibility.show(dialog)
                styleMessageView(dialog)
            }
        }
    }
}
