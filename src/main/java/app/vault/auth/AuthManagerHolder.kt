/*
 * Lazily builds one shared auth service, a VaultAuthManager wired to AppGlobals, on the first
 * getInstance call and returns that same instance afterwards.
 */
package app.vault.auth

import com.velmeria.vault.station_manager.objects.AppGlobals

class AuthManagerHolder {
    companion object {
        private val lazyInstance: AuthService by lazy(DefaultAuthManagerFactory)

        fun getInstance(): AuthService {
            return lazyInstance
        }
    }

    private object DefaultAuthManagerFactory : () -> VaultAuthManager {
        override fun invoke(): VaultAuthManager {
            return VaultAuthManager(AppGlobals)
        }
    }
}
