/*
 * Backs a settings screen that shows the stored vault, station, signed-in user and app version,
 * and turns user actions into confirmation dialogs and one-off navigation events. The state is
 * loaded once when the instance is created, on the IO dispatcher. The UI then calls handleAction
 * with each SettingsEvent. Actions that need a choice place a ConfirmDialogData in the state, and
 * the confirming actions clear it and send a FenroNiaEvent through a conflated channel. The dialog
 * therefore lives in observed state, while outcomes such as Back, Completed, StationSwitched and
 * Logout are delivered once as events.
 */
package app.fenronia

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.DefaultDispatcherProvider
import app.common.DispatcherProvider
import error.display.ErrorMessageMapper
import client.VaultClient
import app.buildinfo.BuildConfigContract
import app.fenronia.model.ConfirmDialogData
import app.fenronia.model.DialogAction
import app.fenronia.model.SettingsEvent
import app.fenronia.model.FenroNiaEvent
import app.fenronia.model.FenroNiaState
import app.login.model.VaultNameResolver
import app.ui.support.stateIn
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Members of BuildConfigContract are forwarded to buildConfigProvider, which is how versionName in
 * refreshState gets its value.
 */
internal class FenroNiaViewModel(
    val appComps: AppDependencies,
    private val buildConfigProvider: BuildConfigContract,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider
) : ViewModel(),
    BuildConfigContract by buildConfigProvider {
    /**
     * Only this class writes mutableState, and every change goes through update with copy, so
     * fields that a branch does not touch keep their values.
     */
    private val mutableState = MutableStateFlow(FenroNiaState())
    val state: StateFlow<FenroNiaState> = mutableState.stateIn(viewModelScope)

    /**
     * With CONFLATED, send never suspends and a newer event replaces one not yet received, so a
     * collector that is slow to start sees only the latest event. receiveAsFlow hands each event
     * to a single collector.
     */
    private val actionChannel = Channel<FenroNiaEvent>(Channel.CONFLATED)
    val events: Flow<FenroNiaEvent> = actionChannel.receiveAsFlow()

    init {
        refreshState()
    }

    /**
     * Runs only from init, so the screen does not pick up later changes to the vault, station or
     * user.
     */
    private fun refreshState() {
        viewModelScope.launch(dispatcherProvider.io()) {
            val vaultInfo = VaultStorage.loadVault(appComps.context)
            val stationInfo = StationStorage.loadStation(appComps.context)
            val userName = VaultClient.currentUser?.username
            val version = versionName
            // If either record is missing, the state keeps the defaults from FenroNiaState(), and
            // the user name and version read above are dropped as well.
            if (vaultInfo == null || stationInfo == null) {
                return@launch
            }
            // Resolved only after both records exist. A missing domain becomes an empty string,
            // just as a missing user becomes an empty userName.
            val domain = VaultNameResolver.resolve(appComps).orEmpty()
            mutableState.update { current ->
                current.copy(
                    userName = userName.orEmpty(),
                    vaultName = vaultInfo.name,
                    vaultDomain = domain,
                    stationName = stationInfo.name,
                    versionName = version
                )
            }
        }
    }

    /**
     * Each branch launches its own coroutine, so calls return at once. Refresh runs on the IO
     * dispatcher while the other branches use viewModelScope's default dispatcher, so work from
     * quick successive calls can finish in a different order.
     */
    fun handleAction(action: SettingsEvent) {
        when (action) {
            SettingsEvent.Back -> {
                viewModelScope.launch {
                    actionChannel.send(FenroNiaEvent.Back)
                }
            }

            SettingsEvent.Refresh -> {
                viewModelScope.launch(dispatcherProvider.io()) {
                    val resources = appComps.context
                    // The value loaded here is the vault record, and it is passed as the vault
                    // argument. If nothing is stored, the branch ends silently, with no dialog and
                    // no event.
                    val stationInfo = VaultStorage.loadVault(resources) ?: return@launch
                    val error = appComps.stationDeviceRepository.refreshStationDevice(
                        appComps = appComps,
                        vault = stationInfo,
                        context = resources
                    )
                    // A non-null result means the refresh failed. The mapped message is shown in a
                    // dialog that has only a confirm label and reports DialogAction.Error, and
                    // Completed is not sent.
                    if (error != null) {
                        val mappedError = ErrorMessageMapper.stationErrorMessage(resources, error)
                        mutableState.update { current ->
                            current.copy(
                                dialog = ConfirmDialogData(
                                    title = resources.getString(R.string.station_switch_refresh_error_title),
                                    message = mappedError.message,
                                    confirmLabel = resources.getString(R.string.station_switch_refresh_error_confirm),
                                    onResult = DialogAction.Error
                                )
                            )
                        }
                        return@launch
                    }
                    // Reached only when refreshStationDevice returned null.
                    actionChannel.send(FenroNiaEvent.Completed)
                }
            }

            SettingsEvent.LogoutClicked -> {
                viewModelScope.launch {
                    // update may run its lambda more than once if the state changes at the same
                    // time, so the lambda only reads strings and builds the dialog. The body and
                    // the warning are joined with a blank line between them.
                    mutableState.update { current ->
                        val context = appComps.context
                        current.copy(
                            dialog = ConfirmDialogData(
                                title = context.getString(R.string.station_switch_logout_title),
                                message = context.getString(R.string.station_switch_logout_body) +
                                    "\n\n" + context.getString(R.string.station_switch_logout_warning),
                                confirmLabel = context.getString(R.string.station_switch_logout_confirm),
                                cancelLabel = context.getString(R.string.scanlist_cancel),
                                onResult = DialogAction.Logout
                            )
                        )
                    }
                }
            }

            SettingsEvent.SwitchStationClicked -> {
                viewModelScope.launch {
                    // Has the same shape as the logout dialog, but uses the station-switch strings
                    // and reports DialogAction.SwitchStation when the user confirms.
                    mutableState.update { current ->
                        val context = appComps.context
                        current.copy(
                            dialog = ConfirmDialogData(
                                title = context.getString(R.string.station_switch_station_title),
                                message = context.getString(R.string.station_switch_station_body) +
                                    "\n\n" + context.getString(R.string.station_switch_station_warning),
                                confirmLabel = context.getString(R.string.station_switch_station_confirm),
                                cancelLabel = context.getString(R.string.scanlist_cancel),
                                onResult = DialogAction.SwitchStation
                            )
                        )
                    }
                }
            }

            SettingsEvent.DismissDialog -> {
                // Dismiss only clears the dialog and sends no event, unlike the confirmations.
                viewModelScope.launch {
                    mutableState.update { current -> current.copy(dialog = null) }
                }
            }

            // Each confirmation sends its own event. The dialog is cleared before the event is
            // sent.
            SettingsEvent.SwitchStationConfirmed -> {
                viewModelScope.launch {
                    mutableState.update { current -> current.copy(dialog = null) }
                    // Because the channel is conflated, this event replaces any Completed or Back
                    // that has not been received yet.
                    actionChannel.send(FenroNiaEvent.StationSwitched)
                }
            }

            SettingsEvent.LogoutConfirmed -> {
                viewModelScope.launch {
                    mutableState.update { current -> current.copy(dialog = null) }
                    actionChannel.send(FenroNiaEvent.Logout)
                }
            }
        }
    }

}
