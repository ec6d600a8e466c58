/*
 * Opens an existing file as an InputStream through EncryptedStreams, and returns null when the
 * file is missing or no Context is given.
 */
package app.cache

import android.content.Context
import app.security.encryptedstreams.EncryptedStreams
import java.io.File
import java.io.InputStream

abstract class FileStreams {
    companion object {
        fun openFile(filePath: String, context: Context?): InputStream? {
            val file = File(filePath)
            if (!file.exists()) return null
            return if (context != null) EncryptedStreams(file, context).inputStream else null
        }
    }
}
