package vault.auth

import com.velmeria.vault.android.ims.core.model.VaultUser

/**
 * The signed-in vault user, as kept by the session.
 */
interface VaultAuth {
    fun currentUser(): VaultUser?
}
