/*
 * Base class for per-vault caches stored in an encrypted SQLCipher database. openCache opens one
 * database per prefix and vault id and keeps it in dbs. It also creates or reuses one instance per
 * name and class and keeps it in caches. Both maps are changed only while holding the companion's
 * lock. Subclasses do their work through openDatabase, and close removes the database along with
 * every cache that shares it.
 */
package com.velmeria.vault.station_manager.sdk.Cache

import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.velmeria.vault.station_manager.security.keys.AdminModeStrings
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.sdk.Error.ErrorCategory
import com.velmeria.vault.station_manager.sdk.Error.VaultCacheError
import com.velmeria.vault.station_manager.sdk.Error.VaultError
import java.io.File
import java.net.URI
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import net.sqlcipher.database.SQLiteDatabase

@Keep
open class VaultCache protected constructor(
    val name: String,
    val vault: VEVVault,
    val context: Context
) {
    /**
     * Runs only once, right after createCache assigns db. It does not run when an existing cache
     * is reused.
     */
    protected open fun onDatabaseInitialization() {}
    /**
     * Runs on every openCache call, with the same arguments that were passed to the constructor.
     */
    open fun onOpen(vararg args: Any) {}

    /**
     * Set only by createCache. Using cacheDir or openDatabase before that throws an
     * uninitialized-property error.
     */
    private lateinit var db: SQLiteDatabase

    fun close() {
        if (this::db.isInitialized) {
            synchronized(Companion) {
                db.close()
                // Matching by identity removes this handle under every name. It also unregisters
                // any other cache instances that share the same database.
                dbs.values.removeAll { it === db }
                caches.values.removeAll { it.db === db }
            }
        }
    }

    internal val cacheDir: File
        get() = File(URI("file", null, db.path, null)).parentFile

    /**
     * Every transaction runs on one shared thread, so work from all caches happens one at a time.
     */
    internal suspend fun openDatabase(block: SQLiteDatabase.()->Unit) =
        withContext(transactionContext) {
        try {
            db.beginTransaction()
            block(db)
            db.setTransactionSuccessful()
            // Since the transaction was marked successful, ending it commits the changes.
            db.endTransaction()
            CacheOperationResult(null)
        } catch (e: Exception) {
            println("exception in database transaction e:$e")
            // The exception may have been thrown before a transaction began or after it ended, so
            // the code only ends one that is still open. The failure is returned as error 105002
            // and is not thrown again.
            if (db.inTransaction()) {
                db.endTransaction()
            }
            CacheOperationResult(
                VaultError(VaultCacheError(105002), ErrorCategory.cache()))
        }
    }

    companion object {
        private var initializedLibs = false

        private var dbs = mutableMapOf<String, SQLiteDatabase>()
        private var caches = mutableMapOf<String, VaultCache>()

        private val transactionContext = newSingleThreadContext("db_transaction_thread") + CoroutineName("db_transaction_coroutine")

        private fun vaultCacheDir(context: Context, prefix: String, vault: VEVVault): File {
            val dbDir = context.getDir(prefix, Context.MODE_PRIVATE)
            // For example, vault id 7 gives <prefix dir>/vault_7/vault7_cache.db.
            val vaultDbDir = File(dbDir, "vault_" + vault.id)
            vaultDbDir.mkdir()
            return vaultDbDir
        }

        private fun openEncryptedDatabase(
            context: Context,
            prefix: String,
            vault: VEVVault
        ): SQLiteDatabase {
            val dbDir = vaultCacheDir(context, prefix, vault)
            val dbFile = File(dbDir, "vault" + vault.id + "_cache.db")
            dbFile.createNewFile()
            assert(dbFile.exists()) { "Failed to create database file: $dbFile" }

            // The key bytes are Base64-encoded and used as the passphrase.
            val dbKey = AdminModeStrings.getDatabaseKey()
            return SQLiteDatabase.openOrCreateDatabase(
                dbFile!!,
                Base64.encodeToString(dbKey, Base64.DEFAULT),
                null,
                CipherHook()
            )
        }

        private fun <T : VaultCache> createCache(
            fullName: String,
            clazz: KClass<T>,
            database: SQLiteDatabase,
            vararg args: Any
        ): T {
            // Precondition: no cache is already registered under this full name.
            assert(caches[fullName] == null)

            val constructor = clazz.primaryConstructor
            assert(constructor != null) { "Unable to create without primary constructor " }
            // The args are passed to the primary constructor as given, so its parameters must
            // match ctorArgs in order and type.
            val cache = constructor!!.call(*args)
            cache.db = database
            caches[fullName] = cache
            cache.onDatabaseInitialization()
            return cache
        }

        fun initLibs(context: Context) {
            synchronized(initializedLibs) {
                if (!initializedLibs) {
                    SQLiteDatabase.loadLibs(context.applicationContext)
                    initializedLibs = true
                }
            }
        }

        @Synchronized
        fun <T : VaultCache> openCache(cacheClass: KClass<T>, vararg ctorArgs: Any): T? {
            // Callers must pass name, vault and context first, or these casts throw. Without a
            // database prefix, nothing opens and the result is null.
            val cacheName = ctorArgs[0] as String
            val vault = ctorArgs[1] as VEVVault
            val context = ctorArgs[2] as Context
            val prefix = AdminModeStrings.getDatabasePrefix() ?: return null
            initLibs(context)

            // With prefix P, vault 7 and cache name "notes", shortName is "P_vault7" and the full
            // name is "P_vault7_notes_" followed by the class's string form.
            val shortName = prefix + "_vault" + vault.id
            var db = dbs[shortName]
            val fullCacheName = "${shortName}_${cacheName}_$cacheClass"

            val cache = if (db == null) {
                db = openEncryptedDatabase(context, prefix, vault)
                dbs[shortName] = db
                createCache(fullCacheName, cacheClass, db, *ctorArgs)
            } else {
                // The database is already open. An existing cache of this name and class is
                // reused; otherwise a new one is built on the same database.
                caches[fullCacheName] ?: createCache(fullCacheName, cacheClass, db, *ctorArgs)
            }

            cache.onOpen(*ctorArgs)
            @Suppress("UNCHECKED_CAST")
            return cache as T
        }
    }
}
