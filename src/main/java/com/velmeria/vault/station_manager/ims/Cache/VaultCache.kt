/*
 * Manages one SQLCipher-encrypted database per signed-in user and vault, shared by the VaultCache
 * subclasses opened on it. The companion keeps two registries under one lock: databases keyed by
 * user and vault, and cache instances keyed by that database key, a username and the subclass.
 * openCache loads the native library, opens or reuses the database, builds the subclass through
 * its primary constructor and injects the database. It then runs onDatabaseInitialization once per
 * created instance and onOpen on every open. Subclasses do their writes through openDatabase,
 * which runs each action as a transaction on one dedicated thread. deleteCache and close drop
 * registry entries so that later opens start fresh.
 */
package com.velmeria.vault.station_manager.ims.Cache

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Base64
import androidx.annotation.Keep
import com.velmeria.vault.android.ims.core.error.VaultCacheError
import com.velmeria.vault.android.ims.core.model.Vault
import app.crypto.KeyStoreManager
import java.io.File
import java.net.URI
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import net.zetetic.database.sqlcipher.SQLiteDatabase
import app.response.ErrorCategory
import app.response.VaultError
import session.SessionManager
import galnotro.GalnoTro

@Keep
open class VaultCache protected constructor(val name: String, val vault: Vault, context: Context) {

    /**
     * Assigned by createCache right after construction, so it is not available inside a subclass
     * constructor; close checks isInitialized before using it.
     */
    private lateinit var db: SQLiteDatabase

    companion object {
        /**
         * Closes the databases before deleting so that no open handle points at the files. With
         * allVaults, every registered database of every user is closed and the user's whole root
         * directory is removed. Otherwise only vault_<id> is removed. Returns true when there was
         * nothing to delete.
         */
        @Synchronized
        fun deleteCache(
            username: String,
            vault: Vault,
            context: Context,
            allVaults: Boolean
        ): Boolean {
            closeDatabases(username, vault, allVaults)
            val dir = cacheRootDir(username, context)
            return if (allVaults && dir.exists()) {
                // Delete the root directory for all vaults
                dir.deleteRecursively()
            } else {
                // Delete just the specific vault directory
                val vaultDir = vaultDirectory(dir, vault)
                if (vaultDir.exists()) vaultDir.deleteRecursively() else true
            }
        }

        /**
         * Loads the native sqlcipher library at most once per process, guarded by the companion
         * lock.
         */
        fun loadSqlCipher() {
            synchronized(this) {
                if (!initializedLibs) {
                    System.loadLibrary("sqlcipher")
                    initializedLibs = true
                }
                return
            }
        }


        /**
         * ctorArgs must begin with the username String, the Vault and the Context in that order,
         * and are passed unchanged to the subclass's primary constructor. The database key comes
         * from the session user, not from ctorArgs, and the method returns null when no user is
         * signed in. For example, session user "amy" and vault id 7 give dbKey "amy_vault7", and
         * the cacheKey is that plus "_", the username, "_" and the KClass string.
         */
        @Synchronized
        fun <T : VaultCache> openCache(
            cacheClass: KClass<T>,
            vararg ctorArgs: Any
        ): T? {
            val username = ctorArgs[0] as String
            val vault = ctorArgs[1] as Vault
            val context = ctorArgs[2] as Context
            val name = SessionManager.currentUserName()?:return null
            loadSqlCipher()
            val dbKey = databaseFileKey(name, vault)
            var database = dbs[dbKey]
            val cacheKey = "${dbKey}_${username}_${cacheClass}"
            // A newly opened database always gets a fresh cache instance, even if an entry with
            // the same key survived. An existing database reuses its registered instance when
            // there is one.
            val cache =
                if (database == null) {
                    database = openEncryptedDatabase(name, vault, context)
                    dbs[dbKey] = database
                    VaultCache.createCache(
                        cacheKey,
                        cacheClass,
                        database,
                        *ctorArgs
                    )
                } else {
                    VaultCache.caches[cacheKey] ?: VaultCache.createCache(
                        cacheKey,
                        cacheClass,
                        database,
                        *ctorArgs
                    )
                }

            // onOpen runs on every openCache call, including when the instance is reused.
            cache.onOpen(*ctorArgs)
            @Suppress("UNCHECKED_CAST")
            return cache as T
        }

        /**
         * Context.getDir creates the private directory if it does not exist, so the vault
         * subdirectory needs only one mkdir.
         */
        private fun cacheRootDir(name: String, context: Context): File {
            val root = context.getDir(name, Context.MODE_PRIVATE)

            return root
        }

        private fun vaultDirectory(base: File, vault: Vault): File {
            return File(base, "vault_${vault.id}")
        }

        private fun ensureVaultDirectory(name: String, vault: Vault, context: Context): File {
            val dir = vaultDirectory(cacheRootDir(name, context), vault)
            dir.mkdir()
            return dir
        }

        /**
         * Opens vault<id>_cache.db inside the vault directory, using the user's file key from
         * KeyStoreManager as the passphrase. Base64.DEFAULT adds line breaks to the encoded text,
         * and those are part of the password, so changing the flags would lock out existing files.
         */
        private fun openEncryptedDatabase(
            name: String,
            vault: Vault,
            context: Context
        ): SQLiteDatabase {

            val dbDir = ensureVaultDirectory(name, vault, context)
            val dbFile = File(dbDir, "vault${vault.id}_cache.db")

            // createNewFile does nothing when the file already exists.
            dbFile.createNewFile()
            dbFile.exists()

            val passphrase =
                KeyStoreManager.getFileKey(name)

            val hook = CipherPragmaHook()
            val password =
                Base64.encodeToString(passphrase, Base64.DEFAULT)
            return try {
                SQLiteDatabase.openOrCreateDatabase(
                    dbFile,
                    password,
                    null,
                    null,
                    hook
                )!!
            } catch (e: SQLiteException) {
                // Check if the exception message matches the "not a database" error
                if (e.message?.contains("file is not a database") == true) {
                    // Attempt to delete the local database file if it's corrupted
                    dbFile.delete()
                }
                // The exception is still thrown after a "not a database" file is deleted, so this
                // open fails and a later open creates a fresh database.
                throw e
            }
        }

        private var initializedLibs = false
        private var dbs = mutableMapOf<String, SQLiteDatabase>()
        private var caches = mutableMapOf<String, VaultCache>()

        /**
         * Sets db before onDatabaseInitialization so that the hook can use the database.
         * Registering under cacheKey replaces any earlier instance with that key.
         */
        private fun createCache(
            cacheKey: String,
            cacheClass: KClass<out VaultCache>,
            database: SQLiteDatabase,
            vararg args: Any
        ): VaultCache {
            caches[cacheKey]

            val ctor = cacheClass.primaryConstructor!!
            val instance = ctor.call(*args)
            instance.db = database
            caches[cacheKey] = instance
            instance.onDatabaseInitialization()
            return instance
        }


        /**
         * Closing a single vault closes only that user's database for it, but removes every user's
         * cache entries for the same vault id.
         */
        private fun closeDatabases(name: String, vault: Vault, allVaults: Boolean) {
            if (allVaults) {
                for ((_, database) in dbs) {
                    database.close()
                }
                dbs.clear()
                caches.clear()
            } else {
                val dbKey = databaseFileKey(name, vault)
                val database = dbs[dbKey]
                database?.close()
                dbs.remove(dbKey)

                val toRemove =
                    caches.filter { it.value.vault.id == vault.id }.keys

                toRemove.forEach { key -> caches.remove(key) }
            }
        }


        private fun databaseFileKey(name: String, vault: Vault): String {
            return name + "_vault" + vault.id

        }

        /**
         * One dedicated thread runs every transaction, so begin, action and end share the thread
         * that a transaction is bound to. Transactions from all caches therefore run one at a
         * time.
         */
        private val transactionContext =
            newSingleThreadContext("db_transaction_thread") + CoroutineName("db_transaction_coroutine")
    }


    /**
     * The parent directory of the database file, which is the vault directory.
     */
    internal val cacheDir: File
        get() {
            val url = db.path
            val uri = URI("file", null, url, null)
            return File(uri).parentFile
        }

    /**
     * Runs action inside a transaction on the transaction thread. Any exception ends the
     * transaction without marking it successful, which rolls it back, and yields a cache error
     * result instead of propagating.
     */
    internal suspend fun openDatabase(action: (SQLiteDatabase) -> Unit): CacheOperationResult {
        return withContext(transactionContext) {
            try {
                db.beginTransaction()
                action(
                   db
                )
                db.setTransactionSuccessful()
                db.endTransaction()
                CacheOperationResult(error = null)
            } catch (e: Exception) {
                GalnoTro.logDebug("exception in database transaction. name:$name e:$e")
                // These checks keep endTransaction from being called on a closed database or when
                // beginTransaction itself failed.
                if (db.isOpen) {
                    if (db.inTransaction()) {
                        GalnoTro.logDebug("Caught exception and end transaction. name:$name")
                        db.endTransaction()
                    }
                }
                CacheOperationResult(
                    error = VaultError(
                        VaultCacheError(105002),
                        ErrorCategory.cacheCategory()
                    )
                )
            }
        }
    }

    /**
     * Runs once, right after a new instance receives its database.
     */
    protected open fun onDatabaseInitialization() {}

    /**
     * Receives the same arguments that were passed to openCache, on every open.
     */
    open fun onOpen(vararg args: Any) {}

    /**
     * Removes this database and every cache instance sharing it from the registries, so the next
     * openCache opens the file again.
     */
    fun close() {
        if (::db.isInitialized) {
            synchronized(VaultCache) {
                db.close()
                dbs.values.remove(db)
                caches.values.removeAll { it.db === db }
            }
        }
    }
}
