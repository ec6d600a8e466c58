package station.select

import ui.select.StationUiData

/**
 * Starts with an empty list, a blank search term and no station selected.
 */
data class StationStepUiData(
    val list: List<StationUiData> = emptyList(),
    val searchTerm: String = "",
    val selectedStation: StationUiData? = null
)
