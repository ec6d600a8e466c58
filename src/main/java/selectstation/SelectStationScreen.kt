/*
 * Renders a two-step picker in which the user chooses a vault and then a station. It is driven by
 * a SelectStationUiState and reports each interaction back through onAction as a
 * StationSelectAction. The step indicator, the back button and the list rows only send actions, so
 * the caller must update uiState before any step change or selection appears. The current step
 * picks both the search title and the list shown. Loading, error and confirm-switch dialogs are
 * layered on top from flags in the same state.
 */
package selectstation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.searchrow.SearchRow
import app.selectstation.model.StationUiData
import app.selectstation.model.VaultUiData
import app.selectstation.ui.StationItem
import app.selectstation.ui.VaultItem
import app.ui.components.ConfirmDialog
import app.ui.components.LoadingView
import app.ui.support.itemsWithDividers
import app.ui.support.withTestTag
import kotlinx.coroutines.launch
import stepindicator.StepIndicator
import station.select.SelectStationUiState
import station.select.SelectStep
import station.select.StationSelectAction

private val vaultItems = listOf(
    VaultUiData(1, "Demo Vault", "demo-vault.example"),
    VaultUiData(2, "Demo Vault", "demo-vault.example")
)

private val stations = listOf(
    StationUiData("1", "Apple Station", "Station for App Store"),
    StationUiData("2", "Apple Station", "Station for App Store"),
    StationUiData("3", "Apple Station", "Station for App Store")
)

@Composable
fun SelectStationScreen(
    uiState: SelectStationUiState,
    onAction: (StationSelectAction) -> Unit,
    onQueryChange: (String) -> Unit = {},
) {
    // Scope tied to this composition, used to launch the error dialog's action; it is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Needed to resolve the error title and message, which come as resolvable texts rather than
    // resource ids.
    val context = LocalContext.current

    // Title is a string resource id; any step other than VaultStep falls through to the station
    // step's title.
    val title = if (uiState.currentStep == SelectStep.VaultStep) {
        uiState.vaultStepUiData.title
    } else uiState.stationStepUiData.title

    // the system back button goes to the previous step
    BackHandler {
        // Intercepts system back on every step, so what happens on the first step depends entirely
        // on how the caller handles PrevClick.
        onAction(StationSelectAction.PrevClick)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            StepIndicator(
                currentStep = uiState.currentStep,
                onPrev = { onAction(StationSelectAction.PrevClick) },
                onNext = { onAction(StationSelectAction.NextClick) },
            )

            // Typed text goes straight to onQueryChange rather than through an action, while
            // visibility is toggled through ToggleSearchBar.
            SearchRow(
                visible = uiState.searchUiData.isVisible,
                title = stringResource(title),
                onQueryChange = onQueryChange,
                onSearchIconClick = { onAction(StationSelectAction.ToggleSearchBar) },
                modifier = Modifier.padding(start = 25.dp, end = 10.dp)
            )

            Spacer(modifier = Modifier.height(5.dp))

            // Same step test as the title above, which keeps the heading and the shown list in
            // step.
            if (uiState.currentStep == SelectStep.VaultStep) {
                LazyColumn(
                    modifier = Modifier.withTestTag("VaultList"),
                ) {
                    itemsWithDividers(uiState.vaultStepUiData.list) { index ->
                        val item = uiState.vaultStepUiData.list[index]
                        // Compared by id, so a selected vault matches its row even as a different
                        // instance; a null selection highlights no row.
                        val isSelected = uiState.vaultStepUiData.selectedVault?.id == item.id
                        VaultItem(item, index, isSelected) {
                            onAction(StationSelectAction.SelectVault(item))
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.withTestTag("StationList"),
                ) {
                    itemsWithDividers(uiState.stationStepUiData.list) { index ->
                        val item = uiState.stationStepUiData.list[index]
                        // Same id-based matching as the vault list; with no selected station every
                        // row renders unselected.
                        val isSelected = item.id == uiState.stationStepUiData.selectedStation?.id
                        StationItem(item, index, isSelected) {
                            onAction(StationSelectAction.SelectStation(item))
                        }
                    }
                }
            }
        }

        // Drawn after the Column inside the same Box, so the loading view sits over the lists.
        if (uiState.isLoading) {
            LoadingView(modifier = Modifier.fillMaxSize())
        }
    }

    uiState.errorMessage?.let {
        // Shown while errorMessage is non-null and both buttons dispatch ResetErrorMessage; the
        // primary button launches the optional action in the scope and sends the reset right away,
        // not after that action completes.
        ConfirmDialog(
            title = it.title.resolve(context),
            message = it.message.resolve(context),
            onPrimaryActionClick = {
                scope.launch { it.action?.invoke() }
                onAction(StationSelectAction.ResetErrorMessage)
            },
            onSecondaryActionClick = { onAction(StationSelectAction.ResetErrorMessage) })
    }

    // The message joins the switch description and the proceed question with a blank line; with no
    // selected station the name becomes an empty string. Yes sends ConfirmSwitchStation(true) and
    // Cancel sends false.
    if (uiState.finalStepUiData.showConfirmDialog) {
        ConfirmDialog(
            title = stringResource(R.string.are_you_sure),
            message = stringResource(
                R.string.desc_switch_station,
                uiState.stationStepUiData.selectedStation?.name
                    ?: ""
            ) + "\n\n" + stringResource(
                R.string.desc_want_to_proceed
            ),
            primaryButtonText = stringResource(R.string.yes_switch_station),
            secondaryButtonText = stringResource(R.string.cancel), onPrimaryActionClick = {
                onAction(
                    StationSelectAction.ConfirmSwitchStation(
                        true
                    )
                )
            }, onSecondaryActionClick = { onAction(StationSelectAction.ConfirmSwitchStation(false)) })
    }
}
