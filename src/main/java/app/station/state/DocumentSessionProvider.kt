/*
 * Exposes a fixed library holder and a replaceable document holder.
 */
package app.station.state

import app.cybelor.CybeLorHolder
import app.station.library.VaultObjectFlowHolder

interface DocumentSessionProvider {
    val libraryContainer: VaultObjectFlowHolder
    var documentContainer: CybeLorHolder
}
