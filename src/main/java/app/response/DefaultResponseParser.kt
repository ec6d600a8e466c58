package app.response

import app.cache.PreferenceStore

/**
 * The signed-in user's name as the app keeps it between runs: saved at login, applied once the
 * login has gone through, cleared at logout. Its name keys the user's cache directory.
 */
object DefaultResponseParser {
    private const val usernameKey = "StationManagerUsername"

    private var pendingUsername: String? = null

    /**
     * The password stays with the vault core's encrypted session store; only the name is kept here.
     */
    fun saveCredentials(username: String, password: String) {
        pendingUsername = username
    }

    fun applyChanges() {
        pendingUsername?.let { PreferenceStore.putString(usernameKey, it) }
        pendingUsername = null
    }

    fun clearCredentials() {
        pendingUsername = null
        PreferenceStore.remove(usernameKey)
    }

    fun username(): String? = PreferenceStore.getString(usernameKey)
}
