package app.station.library

import R5.y_2

/**
 * Holds one y_2 of a nullable string under the name vaultObjectStrFlow.
 */
class VaultObjectFlowHolder(
    val vaultObjectStrFlow: y_2<String?>,
)
