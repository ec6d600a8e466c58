/*
 * Holds either a parsed vault version or the error that prevented one; VaultVersionProvider always
 * sets exactly one of them.
 */
package app.version

import app.version2.Version
import error.display.StationManagerError

data class VaultVersionResponse(
    val vaultVersionInfo: Version?,
    val error: StationManagerError?
) {
    override fun toString(): String {
        return "VaultVersionResponse(vaultVersionInfo=$vaultVersionInfo, error=$error)"
    }

}
