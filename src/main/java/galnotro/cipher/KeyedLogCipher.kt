/*
 * Encrypts and decrypts single log records. decrypt expects exactly the layout encrypt writes: it
 * reads the first IV_SIZE bytes as the IV and the rest as cipher text followed by a TAG_BITS tag.
 */
package galnotro.cipher

import android.util.Base64
import app.logging.cipher.CipherLogProvider
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with the app's global key (KeyStoreManager.getGlobalKey, URL-safe Base64). Each record
 * becomes one Base64 line holding a fresh IV followed by the cipher text.
 */
class KeyedLogCipher(key: String) : CipherLogProvider {

    /**
     * The decoded key must be 16, 24 or 32 bytes; any other length fails when a cipher is
     * initialised.
     */
    private val keySpec = SecretKeySpec(Base64.decode(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), "AES")
    private val random = SecureRandom()

    override fun encrypt(text: String): String {
        // Each record gets a new random IV, because GCM must not reuse an IV under the same key.
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(TAG_BITS, iv))
        }
        // A 10-byte message gives 12 + 10 + 16 = 38 bytes, which Base64 writes as 52 characters.
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    override fun decrypt(text: String): String {
        // trim lets a line read back with surrounding whitespace still decode.
        val bytes = Base64.decode(text.trim(), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        }
        // A wrong key or an altered line makes doFinal throw AEADBadTagException instead of
        // returning text.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
