/*
 * Builds file-helper data for the stored vault and the signed-in user.
 */
package app.support2

import android.content.Context
import app.cache.AppFileHelperData
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage

object VaultSessionFactory {
    fun createSession(appComps: AppDependencies, context: Context): AppFileHelperData? {
        // Returns null when no vault is stored, or when there is no current user or username. The
        // user is looked up only after a vault loads.
        return VaultStorage.loadVault(context)?.let { vault ->
            appComps.authService.getCurrentUser()?.username?.let { userName ->
                AppFileHelperData(vault, userName, context)
            }
        }
    }


}
