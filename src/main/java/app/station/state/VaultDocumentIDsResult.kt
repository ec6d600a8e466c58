/*
 * Carries an optional list of document IDs and an optional vault error.
 */
package app.station.state

import app.response.VaultError

data class VaultDocumentIDsResult(
    val ids: List<String>?,
    val error: VaultError?
)
