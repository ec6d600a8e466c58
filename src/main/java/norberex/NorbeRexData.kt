/*
 * Carries a vault document plus the position string it should open at.
 */
package norberex

import app.cache2.VaultDocument

data class NorbeRexData(
    val vaultObject: VaultDocument,
    val documentPosition: String
)
