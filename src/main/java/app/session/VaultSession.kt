/*
 * Pairs a document repository with vault auth; logout cancels the repository's pending requests.
 */
package app.session

import vault.auth.VaultAuth

class VaultSession(val vaultAPI: DocumentRepository, val vaultAuth: VaultAuth) {

    fun logout() {
        vaultAPI.cancelPendingRequests()
    }
}
