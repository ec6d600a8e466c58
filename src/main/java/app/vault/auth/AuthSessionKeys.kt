/*
 * Holds the preference keys under which the current vault's auth URL, name and id are kept, and
 * removes all three entries together.
 */
package app.vault.auth

import android.content.Context
import app.cache.PreferenceStore

class AuthSessionKeys {
    companion object {
        /**
         * These keys are vars, so reassigning one changes which entry clearAuthSession removes.
         */
        var authUrlKey: String = "com.velmeria.vault.android_sdk.current_auth_vault_auth_url"
        var vaultNameKey: String = "com.velmeria.vault.android_sdk.current_auth_vault_name"
        var vaultIdKey: String = "com.velmeria.vault.android_sdk.current_auth_vault_id"

        fun clearAuthSession(context: Context) {
            val store = PreferenceStore
            store.remove(authUrlKey, context)
            store.remove(vaultNameKey, context)
            store.remove(vaultIdKey, context)
        }
    }
}
