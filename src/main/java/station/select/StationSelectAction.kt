/*
 * Screen actions: picking a station or vault, moving next or back, toggling search, answering the
 * switch-station confirmation, and clearing the error message.
 */
package station.select

import app.selectstation.model.StationUiData
import app.selectstation.model.VaultUiData

sealed interface StationSelectAction {
    data class SelectStation(val stationUi: StationUiData) : StationSelectAction
    data class SelectVault(val vaultUi: VaultUiData) : StationSelectAction
    data object NextClick: StationSelectAction
    data object PrevClick: StationSelectAction
    data object ToggleSearchBar: StationSelectAction
    data class ConfirmSwitchStation(val didConfirm: Boolean) : StationSelectAction
    data object ResetErrorMessage: StationSelectAction
}
