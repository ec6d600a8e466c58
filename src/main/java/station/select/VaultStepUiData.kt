package station.select

import ui.select.VaultUiData

/**
 * Starts with an empty list, a blank search term and no vault selected.
 */
data class VaultStepUiData(
    val list: List<VaultUiData> = emptyList(),
    val searchTerm: String = "",
    val selectedVault: VaultUiData? = null
)
