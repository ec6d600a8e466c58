/*
 * Models the outcome of vault authentication: two success cases carrying session ID, user ID,
 * default vault and vault list, told apart only by how VaultResponseParser chooses between them,
 * and an error case holding an optional VaultError.
 */
package vault.auth

import app.response.VaultError
import com.velmeria.vault.android.ims.core.model.Vault

sealed class AuthWithVaultResult {
    data class CurrentVaultIdMatchedDefaultVault(
        val sessionId: String,
        val userId: Int,
        val defaultVault: Vault,
        val vaults: ArrayList<Vault>
    ) : AuthWithVaultResult()

    data class CurrentVaultIdInListButNotMatchedDefaultVault(
        val sessionId: String,
        val userId: Int,
        val defaultVault: Vault,
        val vaults: ArrayList<Vault>
    ) : AuthWithVaultResult()

    data class AuthWithVaultError(
        val vaultError: VaultError?
    ) : AuthWithVaultResult()
}
