package app.vault.core

import app.session.VaultSession
import vault.auth.SessionRepository

/**
 * What the vault client reaches in the core: the session (with its repository) and the sign-in side.
 */
interface VaultCoreApi {
    fun provideVaultConfig(): VaultSession

    fun provideSessionRepo(): SessionRepository
}
