package session

import app.vault.auth.AuthManagerHolder

/**
 * The signed-in user, whose name keys the encrypted caches.
 */
object SessionManager {
    fun currentUserName(): String? = AuthManagerHolder.getInstance().getCurrentUser()?.username
}
