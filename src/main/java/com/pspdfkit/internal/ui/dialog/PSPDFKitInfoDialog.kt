/*
 * Shows a dialog with the native license JSON on the current activity and returns whether there
 * was an activity to show it on. The dialog is built in a main-dispatcher coroutine, so it appears
 * after this call returns.
 */
package com.pspdfkit.internal.ui.dialog

import android.app.AlertDialog
import com.pspdfkit.R
import com.pspdfkit.internal.jni.NativeLicense
import com.pspdfkit.internal.utilities.ActivityHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun showInfoDialog(): Boolean {
    ActivityHolder.getActivity()?.let { activity ->
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val jsonInfo = NativeLicense.rawJsonString()
            val dialog = AlertDialog.Builder(activity)
                .setTitle("PSPDFKit for Android 2024.7.0")
                .setMessage(jsonInfo)
                .setPositiveButton(activity.getText(R.string.pspdf__ok), null)
                .create()
            dialog.show()
        }
        // True means the dialog was scheduled, not that it is already showing.
        return true
    }
    return false
}
