/*
 * Bundles a library holder and a document holder behind the session provider interface; the
 * document holder can be replaced after construction.
 */
package app.station.state

import app.cybelor.CybeLorHolder
import app.station.library.VaultObjectFlowHolder
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the library and document containers shared by a session.
 */
class DocumentSession(
    override val libraryContainer: VaultObjectFlowHolder,
    override var documentContainer: CybeLorHolder
) : DocumentSessionProvider {
    companion object {
        /**
         * Both holders start from state flows holding null.
         */
        fun create(): DocumentSessionProvider {
            return DocumentSession(
                VaultObjectFlowHolder(MutableStateFlow(null)),
                CybeLorHolder.create(MutableStateFlow(null))
            )
        }
    }
}
