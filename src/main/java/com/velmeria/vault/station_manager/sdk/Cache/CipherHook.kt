/*
 * After a database is keyed, this hook sets its page size, KDF iteration count, HMAC algorithm and
 * KDF algorithm.
 */
package com.velmeria.vault.station_manager.sdk.Cache

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

internal class CipherHook : SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase?) {
    }

    override fun postKey(database: SQLiteDatabase?) {
        database?.rawExecSQL("PRAGMA cipher_page_size = 1024")
        database?.rawExecSQL("PRAGMA kdf_iter = 64000")
        database?.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1")
        database?.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1")
    }
}
