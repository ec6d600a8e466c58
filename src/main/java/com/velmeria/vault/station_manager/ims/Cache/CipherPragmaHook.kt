/*
 * Sets the SQLCipher page size, KDF iteration count, HMAC algorithm and KDF algorithm before the
 * key is applied. Key derivation and page checks therefore use these settings. Changing any of
 * them makes existing database files unreadable with the same passphrase.
 */
package com.velmeria.vault.station_manager.ims.Cache

import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook

class CipherPragmaHook internal constructor() : SQLiteDatabaseHook {
    override fun preKey(connection: SQLiteConnection) {
        connection.execute("PRAGMA cipher_page_size = 1024", null, null)
        connection.execute("PRAGMA kdf_iter = 64000", null, null)
        connection.execute("PRAGMA cipher_hmac_algorithm = HMAC_SHA1", null, null)
        connection.execute("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1", null, null)
    }

    override fun postKey(connection: SQLiteConnection) {

    }

}
