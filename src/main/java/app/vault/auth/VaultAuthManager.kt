/*
 * Implements AuthService by sending login and vault-switch requests through appComps.vaultApi and
 * turning each reply into a LoginResult. A reply without errors goes to loginAndSelectVault, which
 * picks the first vault, reports its user id to Crashlytics and, for a login only, saves the
 * credentials and clears the cached session keys. A reply with errors yields a result that holds
 * only the error. The API version and login URL are kept in appComps.preferences, and logout
 * clears sync times, the server session, session keys, credentials and the client session in turn.
 */
package app.vault.auth

import android.content.Context
import app.cache.toArrayList
import client.VaultClient
import app.support2.VaultApiUtils
import app.vault.client.VaultApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.android.ims.core.model.VaultUser
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import network.response.UserResponse
import galnotro.GalnoTro

class VaultAuthManager(private val appComps: AppDependencies) : AuthService {
    /**
     * Preference keys read and written by the API version and login URL getters and setters below.
     */
    private val versionKey = "VaultAPI_Version"
    private val loginUrlKey = "VaultAuth_LoginURLKey"

    /**
     * Builds the success result; the first vault in the user's list becomes currentVault, so the
     * list order decides which vault is selected by default.
     */
    private fun loginAndSelectVault(
        response: UserResponse?,
        context: Context,
        username: String? = null,
        password: String? = null,
    ): LoginResult {
        val user = response?.user
        val userVaults = user?.vaults
        val vaults = userVaults
        val vault = vaults?.firstOrNull()
        // A missing response, user or vault, or a null userId, reports 0 as the user id.
        val userId = vault?.userId?.toInt() ?: 0

        // Store credentials and reset the cached vault keys only when both username & password are provided
        if (username != null && password != null) {
            appComps.responseParser.saveCredentials(username, password)
            appComps.responseParser.applyChanges()
            AuthSessionKeys.clearAuthSession(context)
        }

        // Runs after every successful login or switch, so the crash key follows the vault just
        // selected.
        reportUserId(userId)

        // Return representation of logged-in user
        val responseUser = response?.user
        val currentUser = responseUser
        val loggedInName = currentUser?.username
        val vaultList = vaults?.toArrayList()
        // Uses the same firstOrNull call on the same list as the vault above, so it matches the vault
        // whose id was reported.
        val currentVault = vaults?.firstOrNull()

        // The error is null here; failure is signalled only by the else branches of login and
        // switchVault, which return a result holding just the error.
        val authResult = LoginResult(loggedInName, vaultList, currentVault, null)
        return authResult
    }

    private fun reportUserId(userId: Int) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("UserId", userId)
    }

    override fun getCurrentUser(): VaultUser? {
        val vaultClient = VaultClient
        val currentUser = vaultClient.currentUser
        return currentUser
    }

    override fun findVaultVersion(vault: Vault): String? {
        val currentUser = getCurrentUser()
        val userVaults = currentUser?.vaults
        val vaults = userVaults
        val matchingVault = vaults?.firstOrNull { it.id == vault.id }
        return matchingVault?.userId
    }

    override fun logout(
        vaultAPI: VaultApi,
        context: Context,
    ) {
        val vaultClient = VaultClient
        val currentUser = vaultClient.currentUser
        val username = currentUser?.username
        // The username is read before clearSession runs at the end, so the log line still names
        // the user being logged out.
        GalnoTro.logDebug("VaultAuth::logout() $username")

        SyncTimeStore.clearSyncTimes(context)
        vaultAPI.logout()
        AuthSessionKeys.clearAuthSession(context)
        // Clear stored credentials on logout
        appComps.responseParser.clearCredentials()

        vaultClient.clearSession()
    }

    override fun setApiVersion(version: String): Boolean {
        // Only a version that normalizeVersion accepts is stored; for a null result the saved
        // value stays unchanged and false is returned.
        val normalized = VaultApiUtils.normalizeVersion(version)

        if (normalized != null) {
            appComps.preferences.putString(versionKey, normalized)
            return true
        }
        return false
    }

    override fun getApiVersion(): String {
        // Falls back to a fixed default until setApiVersion has stored a normalized value.
        val string = appComps.preferences.getString(versionKey) ?: "v24.3"
        return string
    }

    override fun setLoginUrl(dns: String) {
        appComps.preferences.putString(loginUrlKey, dns)
    }

    /**
     * No credentials are passed on, so a successful switch leaves the stored credentials and
     * session keys untouched.
     */
    override suspend fun switchVault(vault: Vault): LoginResult {
        // Fetch the user for the selected vault
        val api = appComps.vaultApi
        val userResponse = api.fetchVaultInfo(vault)
        val response = userResponse
        val authResult: LoginResult = if (response.hasNoErrors()) {
            loginAndSelectVault(userResponse, appComps.context)
        } else {
            val error = response.getError()
            val vaultError = error
            val failedResult = LoginResult(null, null, null, vaultError)
            failedResult
        }
        return authResult
    }

    override suspend fun login(username: String, password: String): LoginResult {
        val api = appComps.vaultApi
        // The URL is read on each call, so a setLoginUrl made earlier applies to the next login.
        val loginUrl = getLoginUrl()
        val userResponse = api.authenticate(username, password, loginUrl)
        val response = userResponse
        val authResult: LoginResult = if (response.hasNoErrors()) {
            loginAndSelectVault(userResponse, appComps.context, username, password)
        } else {
            val error = response.getError()
            val vaultError = error
            val failedResult = LoginResult(null, null, null, vaultError)
            failedResult
        }
        return authResult
    }

    override fun getLoginUrl(): String {
        val preferences = appComps.preferences
        // Falls back to the AuthService default implementation when setLoginUrl has never stored a
        // value.
        val loginUrl = preferences.getString(loginUrlKey) ?: super.getLoginUrl()
        return loginUrl
    }
}
