/*
 * Shows a long-duration message as a Snackbar on a given view, allowing up to 100 lines of text,
 * or as a long Toast when no view exists. show uses the content view of
 * DocViewerApp.currentActivity, so it falls back to a Toast when no current activity is set.
 */
package app.cache

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import com.velmeria.vault.station_manager.DocViewerApp

abstract class SnackbarMessages {

    companion object {

        private fun showToast(context: Context, message: String) {
            Toast.makeText(context, message,  Toast.LENGTH_LONG).show()
        }

        fun showSnackbar(view: View?, context: Context, message: String) {
            view?.run {
                val snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG)
                val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)!!
                // Raising maxLines keeps long messages from being cut off at the Snackbar's
                // default line limit.
                textView.maxLines = 100
                snackbar.show()
            } ?: kotlin.run {
                showToast(context, message)
            }
        }

        fun show(context: Context, message: String) {
            val currentActivity = DocViewerApp.currentActivity?.findViewById<View>(android.R.id.content)
            showSnackbar(currentActivity, context, message)
        }
    }
}
