/*
 * Writes a file once into a subdirectory of the app cache, through a caller-supplied writer, and
 * returns a FileProvider content URI for it under the given authority. Later calls for the same
 * path skip the writer and reuse the existing file.
 */
package app.support2

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class CachedFileUriProvider(
    private val context: Context,
    private val authority: String
) : FileUriProvider {
    override suspend fun getCachedUri(subDir: String, file: String, lambda: (FileOutputStream) -> Unit): Uri? {
        val dir = File(context.cacheDir, subDir)
        if(!dir.exists()) dir.mkdir()
        val f = File(dir, file)
        try {
            // An existing file counts as cached whatever its content. Only the write moves to the
            // IO dispatcher; the directory check and creation run on the calling thread.
            if(!f.exists()) {
                withContext(Dispatchers.IO) {
                    val outputStream = FileOutputStream(f)
                    try {
                        outputStream.use {
                            lambda.invoke(it)
                        }
                    } catch (e: Throwable) {
                        // A partly written file is removed, so the next call writes it again
                        // instead of reusing it.
                        f.delete()
                        throw e
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            // The uri is still handed out when the file cannot be created
        }
        return FileProvider.getUriForFile(context, authority, f)
    }
}
