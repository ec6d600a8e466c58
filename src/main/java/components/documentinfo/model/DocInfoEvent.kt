package components.documentinfo.model

import app.cache2.VaultDocument

/** One-off events from the doc info view model. Forward events are handled by the host fragment. */
sealed interface DocInfoEvent {
    sealed interface Forward : DocInfoEvent

    data object NavigateBack : Forward
    data class OpenDocument(val document: VaultDocument) : Forward
    data object ShowSupportingDocs : DocInfoEvent
}
