/*
 * Keeps app secrets in PreferenceStore, each one wrapped by an RSA key pair held in the Android
 * Keystore. The global key is 32 random bytes wrapped by its own pair and handed out as Base64.
 * Per-user secrets and file keys go through rsaEncrypt and rsaDecryptWithUserKey, which use the
 * pair named after the user that currentUserProvider returns. So setUserProvider and createUserKey
 * must run before putSecret, loadEncryptedKey, getFileKey or ensureFileKey. encryptString is a
 * separate path that encrypts text with a public key that is either passed in or read from an
 * assets file.
 */
package app.crypto

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import app.cache.PreferenceStore
import com.velmeria.vault.station_manager.DocViewerApp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal

abstract class KeyStoreManager {
    companion object {
        /**
         * Prefix of the per-user preference name that holds each wrapped file key; see
         * buildFileKeyAlias.
         */
        private val fileKeyAlias = "KeyStoreManager_FileKey"
        /**
         * Preference key for the wrapped global key bytes; the keystore alias for that pair comes
         * from globalKeyName instead.
         */
        private val globalKeyAlias = "KeyStoreManager_GlobalKey"
        /**
         * Loaded once with a null parameter, which opens the Android Keystore provider; every key
         * lookup here goes through this instance.
         */
        private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        /**
         * Set by encryptString and reused by its later calls until another key is passed in.
         */
        private var cachedPublicKey: PublicKey? = null
        /**
         * Returns null until setUserProvider is called, so user-key encryption and decryption
         * throw until then.
         */
        private var currentUserProvider: () -> String? = { null }
        /**
         * File keys by user name, filled by getFileKey and ensureFileKey and dropped by
         * deleteFileKey.
         */
        private val userKeyCache = mutableMapOf<String, ByteArray>()

        /**
         * Returns the saved global key if there is one, otherwise makes and saves a new one; both
         * paths give the same Base64 form of 32 bytes.
         */
        fun getGlobalKey(ctx: Context): String {
            val alias = globalKeyName()
            return decryptGlobalKey(alias, globalKeyAlias, ctx)
                ?: generateAndStoreKey(alias, globalKeyAlias, ctx)
        }

        fun decryptGlobalKey(alias: String, prefKey: String, ctx: Context): String? {
            // No saved bytes means no key yet, which sends getGlobalKey on to generateAndStoreKey.
            val cipherText = PreferenceStore.getBytes(prefKey, ctx) ?: return null
            val key = keyStore.getKey(alias, null)
            val input = CipherInputStream(
                ByteArrayInputStream(cipherText),
                Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) })
            // Encoded the same way as generateAndStoreKey's result, so callers always see one
            // format.
            return encodeKey(input.readBytes())
        }

        // Creates a random key, stores it RSA-wrapped under prefKey and returns it Base64-encoded
        fun generateAndStoreKey(alias: String, prefKey: String, ctx: Context): String {
            // 32 bytes, Base64-encoded without padding, give a 43-character string.
            val keyMaterial = randomBytes(32)
            // Does nothing if the alias already exists, so an existing pair is reused.
            createKeyPair(alias)
            val publicKey = keyStore.getCertificate(alias).publicKey
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
            val out = ByteArrayOutputStream()
            // Closing the stream through use runs the final cipher step; reading out before the
            // close would give no ciphertext.
            CipherOutputStream(out, cipher).use { it.write(keyMaterial) }
            PreferenceStore.putBytes(prefKey, out.toByteArray(), ctx)
            return encodeKey(keyMaterial)
        }

        fun setUserProvider(f: () -> String?) {
            currentUserProvider = f
        }

        /**
         * A null secret removes the entry instead of storing anything.
         */
        fun putSecret(key: String, secret: String?) {
            val bytes = secret?.toByteArray()
            storeKey(key, bytes)
        }

        /**
         * An empty result, which is what a missing entry produces, becomes null; other bytes are
         * decoded with the default charset.
         */
        fun loadStringKey(key: String): String? =
            loadEncryptedKey(key).takeIf { it.isNotEmpty() }?.let { String(it) }

        /**
         * Returns an empty array rather than null when nothing is stored.
         */
        fun loadEncryptedKey(key: String): ByteArray {
            val cipherText = PreferenceStore.getBytes(key, DocViewerApp.context)
            return cipherText?.let(::rsaDecryptWithUserKey) ?: byteArrayOf()
        }

        private fun storeKey(key: String, secret: ByteArray?) {
            with(PreferenceStore) {
                if (secret == null) remove(key, DocViewerApp.context)
                else putBytes(key, rsaEncrypt(secret), DocViewerApp.context)
            }
        }

        /**
         * Must run for a user before that user is current for rsaEncrypt or rsaDecryptWithUserKey,
         * since both look the pair up under this same name.
         */
        fun createUserKey(username: String) {
            createKeyPair(buildLegacyKeyName(username))
        }

        /**
         * A missing entry gives an empty array, and that empty array is cached too until
         * ensureFileKey or deleteFileKey changes the entry.
         */
        fun getFileKey(username: String): ByteArray = userKeyCache.getOrPut(username) {
            loadEncryptedKey(buildFileKeyAlias(username))
        }

        /**
         * Stores a new random 32-byte key only when getString finds nothing under the file-key
         * name, and caches it so getFileKey needn't decrypt it.
         */
        fun ensureFileKey(username: String) {
            if (PreferenceStore.getString(buildFileKeyAlias(username), DocViewerApp.context) == null) {
                println("DEBUG setting new file encryption key for $username")
                val fileKey = randomBytes(32)
                storeKey(buildFileKeyAlias(username), fileKey)
                userKeyCache[username] = fileKey
            }
        }

        /**
         * Clears both the stored entry and the cached copy, so the next getFileKey reads storage
         * again.
         */
        fun deleteFileKey(username: String) {
            PreferenceStore.remove(buildFileKeyAlias(username))
            userKeyCache.remove(username)
        }

        private fun createKeyPair(alias: String) {
            // Existing aliases are kept, so a second call never replaces a pair that already wraps
            // stored data.
            if (keyStore.containsAlias(alias)) return
            val startDate = Calendar.getInstance()
            // The certificate runs from now for 30 years.
            val endDate = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            val spec = KeyPairGeneratorSpec.Builder(DocViewerApp.context)
                .setAlias(alias)
                .setSubject(X500Principal("CN=$alias"))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(startDate.time)
                .setEndDate(endDate.time)
                .build()
            // The pair is saved in the keystore under the alias; later code fetches it by alias,
            // so the returned KeyPair is not kept.
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").run {
                initialize(spec); generateKeyPair()
            }
        }

        private fun globalKeyName() = "com.velmeria.vault.station_manager.global_key"

        /**
         * For user "bob" this gives KeyStoreManager_FileKey_bob.
         */
        private fun buildFileKeyAlias(username: String) = "${fileKeyAlias}_$username"

        private fun buildLegacyKeyName(username: String) = "com.velmeria.StationManager_file_encryption_key_$username"

        /**
         * URL-safe alphabet, with no padding and no line breaks.
         */
        private fun encodeKey(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        /**
         * PKCS#1 v1.5 padding takes 11 bytes of the RSA block, so the plaintext must fit in the
         * rest; the 32-byte keys do.
         */
        fun rsaEncrypt(plainBytes: ByteArray): ByteArray {
            val currentUser = currentUserProvider() ?: throw Exception("No current user")
            val keyName = buildLegacyKeyName(currentUser)
            val publicKey = keyStore.getCertificate(keyName).publicKey
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
            return ByteArrayOutputStream().let { baos ->
                CipherOutputStream(baos, cipher).use { it.write(plainBytes) }
                baos.toByteArray()
            }
        }

        /**
         * Throws if no user is set; the private key is fetched under the same name that rsaEncrypt
         * uses.
         */
        private fun rsaDecryptWithUserKey(cipherText: ByteArray): ByteArray {
            val currentUser = currentUserProvider() ?: throw Exception("No current user")
            val keyName = buildLegacyKeyName(currentUser)
            val privateKey = keyStore.getKey(keyName, null)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, privateKey) }
            // readBytes drains the stream to its end, which is when decryption completes.
            return CipherInputStream(ByteArrayInputStream(cipherText), cipher).readBytes()
        }

        private fun loadPublicKey(context: Context): PublicKey =
            parsePublicKey(
                readPemFromAssets(
                    context,
                    "-----BEGIN PUBLIC KEY-----",
                    "-----END PUBLIC KEY-----",
                    "rsa_public_key.ppp"
                )
            )

        /**
         * Expects the Base64 of an X.509 SubjectPublicKeyInfo structure, the body of a PEM public
         * key.
         */
        fun parsePublicKey(publicKeyStr: String): PublicKey =
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyStr, 0)))

        /**
         * Strips the header, the footer and literal backslash-n sequences from the file text,
         * leaving the Base64 body.
         */
        fun readPemFromAssets(ctx: Context, header: String, footer: String, filename: String): String =
            ctx.assets.open(filename)
                .bufferedReader()
                .use { reader ->
                    reader.readText()
                        .replace("\\n", "")
                        .replace(header, "")
                        .replace(footer, "")
                }

        /**
         * Uses a new SecureRandom on each call.
         */
        private fun randomBytes(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

        /**
         * A passed key replaces the cached one for this call and later calls; with null, the
         * cached key or the asset key is used.
         */
        fun encryptString(plainText: String, key: PublicKey?): String {
            // Remember the given key, if any
            if (key != null) {
                this.cachedPublicKey = key
            }

            // Ensure public key is loaded
            if (this.cachedPublicKey == null) {
                this.cachedPublicKey = this.loadPublicKey(DocViewerApp.context)
            }

            // Encrypt using cached public key
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, this.cachedPublicKey)
            val inputBytes = plainText.toByteArray()
            // doFinal encrypts a single RSA block, so the UTF-8 bytes must fit in one block minus
            // the padding.
            val encryptedBytes = cipher.doFinal(inputBytes)
            // A 256-byte ciphertext, for example, comes back as 512 hex characters.
            return encryptedBytes.toHex()
        }
    }
}
