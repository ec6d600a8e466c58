package station.select

import androidx.annotation.StringRes
import app.selectstation.model.StationUiData
import com.velmeria.vault.station_manager.R

/**
 * Starts with an empty list, a blank search term and no station selected. The title heads the
 * list.
 */
data class StationStepUiData(
    @StringRes val title: Int = R.string.select_station_title,
    val list: List<StationUiData> = emptyList(),
    val searchTerm: String = "",
    val selectedStation: StationUiData? = null
)
