/*
 * Opens a file through the Jetpack Security EncryptedFile API, with an AES-256-GCM master key, and
 * exposes a decrypting input stream and an encrypting output stream. All three properties are
 * lazy, so the key and the EncryptedFile are built once, on the first stream access. Each stream
 * is opened at most once per instance. Any error is logged and makes that property null, and if
 * the EncryptedFile cannot be built, both streams are null.
 */
package app.security.encryptedstreams

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import galnotro.GalnoTro
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class EncryptedStreams (file:File, context:Context) {

    private val encryptedFile: EncryptedFile? by lazy {
        try {
            val masterKeyAlias = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
            val encryptedFileBuilder = EncryptedFile.Builder(context.applicationContext, file, masterKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
            encryptedFileBuilder.build()
        }
        catch (error:Exception){
            GalnoTro.logDebug("WARNING: error building EncryptedStreamBuilder: ${error.message}")
            null
        }

    }

    /**
     * Reading this property deletes the existing file on disk before the encrypted output is
     * opened.
     */
    val outputStream: FileOutputStream? by lazy {
        try {
            encryptedFile?.let {
                // EncryptedFile will not open an existing file for output, so replace it
                file.delete()
                it.openFileOutput()
            }
        }
        catch (error:Exception){
            GalnoTro.logDebug("WARNING: error EncryptedStreamBuilder FileOutputStream : ${error.message}")
            null
        }
    }

    val inputStream: FileInputStream? by lazy {
        try {
            encryptedFile?.openFileInput()
        }
        catch (error:Exception){
            GalnoTro.logDebug("WARNING: error EncryptedStreamBuilder FileInputStream : ${error.message}")
            null
        }
    }
}
