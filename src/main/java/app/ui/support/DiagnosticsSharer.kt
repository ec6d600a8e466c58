package app.ui.support

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Offers the exported diagnostics file to other apps through the system share sheet. */
object DiagnosticsSharer {
    fun share(context: Context, subject: String, title: String, content: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, content)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, title))
    }
}
