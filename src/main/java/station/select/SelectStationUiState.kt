/*
 * Bundles per-step data, search visibility, current step, an optional error dialog message and a
 * loading flag; defaults start at the vault step.
 */
package station.select

import app.ui.components.DialogErrorMessage

data class SelectStationUiState(
    val vaultStepUiData: VaultStepUiData = VaultStepUiData(),
    val stationStepUiData: StationStepUiData = StationStepUiData(),
    val finalStepUiData: FinalStepUiData = FinalStepUiData(false),
    val searchUiData: SearchUiData = SearchUiData(false),
    val currentStep: SelectStep = SelectStep.VaultStep,
    val errorMessage: DialogErrorMessage? = null,
    val isLoading: Boolean = false
)
