package app.support2

import android.net.Uri
import java.io.FileOutputStream

/**
 * Writes a file under the cache folder (once) and hands out a content uri for it.
 */
interface FileUriProvider {
    suspend fun getCachedUri(subDir: String, file: String, lambda: (FileOutputStream) -> Unit): Uri?
}
