package app.login.model

import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage

/** Answers about the stored vault and the signed-in user. */
object VaultNameResolver {
    fun isVaultSaved(appComps: AppDependencies): Boolean =
        VaultStorage.loadVault(appComps.context) != null

    /** The stored vault's name, or "" when none is stored. */
    fun resolveVaultName(appComps: AppDependencies): String =
        VaultStorage.loadVault(appComps.context)?.name.orEmpty()

    /** The stored vault's domain (its URL). */
    fun resolve(appComps: AppDependencies): String? =
        VaultStorage.loadVault(appComps.context)?.url

    fun hasActiveSession(appComps: AppDependencies): Boolean =
        appComps.authService.getCurrentUser() != null
}
