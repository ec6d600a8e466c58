package app.station.library

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds one MutableStateFlow of a nullable string under the name vaultObjectStrFlow.
 */
class VaultObjectFlowHolder(
    val vaultObjectStrFlow: MutableStateFlow<String?>,
)
