/*
 * Builds a chain of vault session objects: a key-value store, encrypted preferences by default,
 * backs a token store, which the auth repository uses, and both feed the session repository and
 * VaultSession. Each layer is created lazily on first use and then reused, so repeated provide
 * calls return the same objects.
 */
package app.vault.core

import android.content.Context
import android.util.Log
import app.auth.VaultAuthRepository
import app.network.NetworkClock
import app.session.AppConfig
import app.session.DocumentRepository
import app.session.VaultSession
import app.session2.EncryptedPrefStore
import app.session2.VaultSessionStore
import app.session.AuthStore
import app.storage.KeyValueStore
import app.vault.session.VaultSessionRepository
import vault.auth.SessionRepository

internal class VaultCore(
    appCtx: Context,
    private val apiConfig: AppConfig,
    private val sharedPref: KeyValueStore = EncryptedPrefStore(appCtx.applicationContext),
) : VaultCoreApi {

    init {
        Log.i("vault-core", "version: 25.3.0.2655")
        // Runs at construction, before any lazy member is built, so NetworkClock has the store
        // even if no provider is ever called.
        NetworkClock.setPreferences(sharedPref)
    }

    private val tokenStore: AuthStore by lazy {
        VaultSessionStore(sharedPref)
    }

    private val networkClient: DocumentRepository by lazy {
        VaultAuthRepository(
            apiConfig,
            tokenStore,
        )
    }

    private val sessionRepo: SessionRepository by lazy {
        VaultSessionRepository(tokenStore, networkClient)
    }

    private val vaultConfig: VaultSession by lazy {
        VaultSession(networkClient, sessionRepo)
    }

    override fun provideVaultConfig(): VaultSession {
        return vaultConfig
    }

    override fun provideSessionRepo(): SessionRepository {
        return sessionRepo
    }

}
