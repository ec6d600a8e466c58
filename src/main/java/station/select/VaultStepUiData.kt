package station.select

import androidx.annotation.StringRes
import app.selectstation.model.VaultUiData
import com.velmeria.vault.station_manager.R

/**
 * Starts with an empty list, a blank search term and no vault selected. The title heads the list.
 */
data class VaultStepUiData(
    @StringRes val title: Int = R.string.select_vault_title,
    val list: List<VaultUiData> = emptyList(),
    val searchTerm: String = "",
    val selectedVault: VaultUiData? = null
)
