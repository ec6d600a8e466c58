/*
 * Shows or dismisses a dialog only while its activity can be found and is not finishing.
 */
package app.cache

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper

/**
 * Unwraps ContextWrapper base contexts until an Activity is found, or returns null.
 */
fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

fun Dialog.dismissSafely() {
    context.getActivity()?.let {
        if (!it.isFinishing) {
            dismiss()
        }
    }
}

fun Dialog.showSafely() {
    context.getActivity()?.let {
        if (!it.isFinishing) {
            show()
        }
    }
}
