/*
 * Outcome of a login or vault switch: user data and chosen vault on success, otherwise only the
 * error.
 */
package app.vault.auth

import app.response.VaultError
import com.velmeria.vault.android.ims.core.model.Vault

data class LoginResult(
        val username: String?,
        val vaults: ArrayList<Vault>?,
        val currentVault: Vault?,
        val error: VaultError?,
    )
