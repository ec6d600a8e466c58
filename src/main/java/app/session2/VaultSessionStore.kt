/*
 * Keeps the logged-in session in a KeyValueStore: the user with their vaults, the password, the
 * login DNS and the API version, while also caching the user in memory. The cache is filled at
 * construction and on demand by getVaultUser, replaced by saveLogin before anything is written,
 * and cleared by clearSession together with every stored key. getPassword and getVaultDns read
 * only the cache, so they return null while no user is loaded.
 */
package app.session2

import app.session.AuthStore
import app.storage.KeyValueStore
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.android.ims.core.model.VaultUser

class VaultSessionStore(sharedPref: KeyValueStore) : AuthStore {

    private val prefs = sharedPref

    private val passwordKey = "CurrentPassword"
    private val vaultUserKey = "VaultUser"
    private val loginDnsKey = "LoginDns"
    private val apiVersionKey = "LoginVaultApiVersion"

    /**
     * Null means either no user has been loaded yet or none is saved.
     */
    private var vaultUser: VaultUser? = null

    init {
        vaultUser = getVaultUser() // Load saved user on startup
    }

    override fun clearSession() {
        prefs.remove(passwordKey)
        prefs.remove(vaultUserKey)
        vaultUser = null
        prefs.remove(loginDnsKey)
        prefs.remove(apiVersionKey)
    }

    override fun getVaultUser(): VaultUser? {
        // Stored JSON is parsed only while the cache is empty; after that the cached object is
        // reused.
        if (vaultUser == null) {
            val vaultUserJson = prefs.getString(vaultUserKey) ?: return null
            vaultUser = VaultUser.fromJson(vaultUserJson)
        }
        return vaultUser
    }

    override fun saveLogin(username: String, password: String, vaults: List<Vault>) {
        vaultUser = VaultUser(username, vaults)
        savePassword(password)
        prefs.putString(vaultUserKey, vaultUser.toString())
    }

    override fun getPassword(): String? =
        if (vaultUser?.username != null) prefs.getString(passwordKey) else null

    override fun setApiVersion(apiVersion: String) {
        // Only leading and trailing slashes are stripped, e.g. "//api/v3/" becomes "api/v3" and
        // interior slashes stay.
        val cleaned = apiVersion.replace("^/+".toRegex(), "").replace("/+$".toRegex(), "")
        prefs.putString(apiVersionKey, cleaned)
    }

    override fun getApiVersion(): String? = prefs.getString(apiVersionKey)

    override fun getVaultDns(vault: Vault): String? =
        vaultUser?.vaults?.firstOrNull { it.id == vault.id }?.sessionId

    override fun getLoginDns(): String? = prefs.getString(loginDnsKey)

    override fun setLoginDns(loginDns: String) {
        prefs.putString(loginDnsKey, loginDns)
    }

    private fun savePassword(password: String) {
        // The password is stored only when the cached user has a username; otherwise any
        // previously stored password is removed.
        vaultUser?.username?.let {
            prefs.putString(passwordKey, password)
        } ?: prefs.remove(passwordKey)
    }
}
