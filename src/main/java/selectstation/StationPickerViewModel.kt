/*
 * Drives a multi-step picker in which the user chooses a vault from the signed-in account, then a
 * station in that vault, and then confirms the switch before the app navigates to the library.
 * Every screen change goes through one immutable SelectStationUiState held in _uiState and
 * replaced with copy, while private lists keep the full domain objects and sorted UI rows that the
 * search filters read. User input arrives through onAction and onSearchQueryChanged, and
 * navigation leaves through actionFlow. The caller must invoke initialize once so that the search
 * observers start and the vault list loads.
 */
package selectstation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.DefaultDispatcherProvider
import app.common.DispatcherProvider
import app.common.StringValue.DynamicString
import app.common.StringValue.SMErrorString
import app.common.StringValue.StringResource
import app.selectstation.model.StationUiData
import app.selectstation.model.VaultUiData
import app.result.flatMap
import app.result.isFailure
import app.result.onFailureSuspend
import app.result.onSuccessSuspend
import app.result.transformIf
import app.stations.StationDeviceSource
import app.stations.VaultStationSource
import app.ui.components.DialogErrorMessage
import app.ui.components.SnackbarHostStateProvider
import app.ui.support.clearErrorMessages
import app.ui.support.currentVaultFlow
import app.ui.support.errorMessageFlow
import app.ui.support.errorTitleFlow
import app.ui.support.stateIn as toStateFlow
import app.vault.auth.AuthService
import app.vault.client.VaultApi
import client.VaultClient
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.errors.VaultPickerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import error.display.StationManagerError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import station.select.FinalStepUiData
import station.select.NavigationEvent
import station.select.SelectStationUiState
import station.select.StationSelectAction
import station.select.SelectStep.FinalStep
import station.select.SelectStep.StationStep
import station.select.SelectStep.VaultStep
import vault.json.VaultParser

/**
 * Holds the picker state and step logic; because the class delegates VaultStationSource and
 * StationDeviceSource, their members such as fetchStationsForVault and getStations can be called
 * directly, and autoConfirm only decides whether the stored vault and station are cleared when the
 * user leaves from the vault step.
 */
class StationPickerViewModel(
  val appComponents: AppDependencies,
  private val savedStateHandle: SavedStateHandle,
  private val vaultValidationService: VaultStationSource,
  private val stationSelectionService: StationDeviceSource,
  private val vaultApi: VaultApi,
  private val vaultAuth: AuthService,
  private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider,
  private val autoConfirm: Boolean = false
) : ViewModel(), VaultStationSource by vaultValidationService, StationDeviceSource by
stationSelectionService {

  private val _uiState = MutableStateFlow(SelectStationUiState())
  /**
   * Read-only view of _uiState built with the imported stateIn extension; it is what uiStateFlow
   * exposes and what the search-visibility helpers read.
   */
  private val uiState = _uiState.toStateFlow(viewModelScope)

  /**
   * A conflated channel keeps only the latest unsent event, so send never suspends and an event
   * not yet collected is replaced by a newer one; receiveAsFlow hands each event to a single
   * collector.
   */
  private val actionChannel = Channel<NavigationEvent>(Channel.CONFLATED)
  val actionFlow = actionChannel.receiveAsFlow()

  // for each vault we find, add it to a list, so we can search and sort for narrowing them down
  private val vaultResults = MutableStateFlow(mutableListOf<VaultUiData>())

  // same thing w/ stations
  private val stationResults = MutableStateFlow(mutableListOf<StationUiData>())

  // complete list of all vaults in the current user account
  private val vaults = mutableListOf<Vault>()

  // for all stations in the selected vault, add it to a list
  private val stations = mutableListOf<Station>()

  /**
   * Returns the read-only state so the screen cannot write to it.
   */
  fun uiStateFlow(): StateFlow<SelectStationUiState> = uiState

  /**
   * Turns an error title and message found in saved state into a dialog, then clears them so they
   * show only once; a blank message shows nothing, and a missing title becomes an empty string.
   */
  private fun restoreSearchState() {
    val errorTitle = savedStateHandle.errorTitleFlow().value ?: ""
    val errorMessage = savedStateHandle.errorMessageFlow().value ?: ""
    savedStateHandle.clearErrorMessages()
    if (errorMessage.isNotBlank()) {
      _uiState.update {
        it.copy(
          errorMessage = DialogErrorMessage(
            DynamicString(errorTitle),
            DynamicString(errorMessage)
          )
        )
      }
    }
  }

  /**
   * Runs the confirmed switch on the IO dispatcher: it needs both selections in the UI state and
   * the matching full vault and station from the loaded lists, then checks the device id, calls
   * selectVault, and either navigates or restores the station step.
   */
  private fun launchStationLoad() =
    viewModelScope.launch(dispatcherProvider.io()) {
      val selectedVault = _uiState.value.vaultStepUiData.selectedVault
        ?: return@launch
      val selectedStation = _uiState.value.stationStepUiData.selectedStation
        ?: return@launch
      val vaultToConnect = findVaultById(selectedVault.id) ?: return@launch
      // The selected row has no matching Station in the loaded list, so the selection is dropped
      // and the user is sent back to pick again.
      val stationToConnect = findStationById(selectedStation.id) ?: run {
        _uiState.update {
          it.copy(
            currentStep = StationStep,
            stationStepUiData = it.stationStepUiData.copy(selectedStation = null)
          )
        }
        SnackbarHostStateProvider.showSnackbar(StringResource(R.string.no_station_selected))
        return@launch
      }
      // Read before selectVault so the previously stored vault can be passed in as the third
      // argument.
      val currentVault = VaultStorage.loadVault(appComponents.context)
      val outcome = stationSelectionService.getDeviceId()
      // While the selection state is a failure, nothing is confirmed and isLoading stays
      // unchanged. The user sees a wait message and is back on StationStep to confirm again.
      if (outcome.isFailure()) {
        _uiState.update { it.copy(currentStep = StationStep) }
        SnackbarHostStateProvider.showSnackbar(
          StringResource(R.string.loading_library_pls_wait)
        )
        return@launch
      }
      // Loading is shown only after the device id check passes, so the early returns above never
      // leave a spinner running.
      _uiState.update { it.copy(isLoading = true) }
      val result = stationSelectionService.selectVault(
        vaultToConnect,
        stationToConnect,
        currentVault
      )
      result
        .onFailureSuspend { error ->
          _uiState
            .update {
              it.copy(
                currentStep = StationStep,
                isLoading = false
              )
            }
          // After a failure, the selection is reset to the stored station; if that id is not among
          // the current rows, findStationItemById returns null and the selection is cleared.
          val station = StationStorage.loadStation(appComponents.context)
          if (station != null) {
            val stationToSelect = findStationItemById(station.id)
            _uiState.update {
              it.copy(
                stationStepUiData = it.stationStepUiData.copy(
                  selectedStation = stationToSelect
                )
              )
            }
          }
          SnackbarHostStateProvider.showSnackbar(SMErrorString(error))
        }.onSuccessSuspend {
          _uiState.update { it.copy(isLoading = false) }
          actionChannel.send(
            NavigationEvent.NavToLibrary(
              vault = vaultToConnect,
              station = stationToConnect
            )
          )
        }
    }

  /**
   * Leaves the picker on the main dispatcher; the check for a stored station runs before any
   * clearing, so logout happens only when nothing was stored on entry, and NavToPreviousScreen is
   * always sent last.
   */
  private fun ensureStationSelected() =
    viewModelScope.launch(dispatcherProvider.main()) {
      if (StationStorage.loadStation(appComponents.context) == null) {
        vaultAuth.logout(vaultApi, appComponents.context)
      }
      if (autoConfirm) {
        // do nothing
      } else {
        VaultStorage.clearVault(appComponents.context)
        StationStorage.clearStation(appComponents.context)
      }
      actionChannel.send(NavigationEvent.NavToPreviousScreen)
    }

  /**
   * Rebuilds both vault lists from the current user's account; when the user or the list is
   * missing, it shows a dialog whose action leaves the picker through ensureStationSelected.
   */
  private fun loadVaultList(vault: Vault?) {
    vaultResults.value.clear()
    vaults.clear()
    VaultClient.currentUser?.vaults?.let { vaults.addAll(it) }
    // sort the vault list for display and clicking
    if (vaults.isNotEmpty()) {
      // Rows are sorted case-insensitively by name, so "beta" and "Alpha" appear as Alpha then
      // beta.
      vaults
        .map { VaultUiData(id = it.id, name = it.name, domain = it.url) }
        .sortedBy { it.name.lowercase() }
        .let {
          vaultResults.value.addAll(it)
          // Runs after the rows are added because autoSelectVault looks the vault up in
          // vaultResults.
          autoSelectVault(vault)
        }
    } else {
      _uiState.update {
        it.copy(
          errorMessage = DialogErrorMessage(
            StringResource(R.string.no_vaults_title),
            StringResource(R.string.no_vaults_msg),
            action = { ensureStationSelected() }
          )
        )
      }
    }
  }

  /**
   * On VaultStep the step does not change here; loadStationsForVault moves to StationStep only
   * after stations load. Next is ignored on FinalStep.
   */
  private fun advanceStep() {
    when (_uiState.value.currentStep) {
      VaultStep -> {
        clearSearchIfSet()
        loadStationsForVault()
      }

      StationStep -> {
        submitStation()
      }

      else -> Unit
    }
  }

  /**
   * Filters station rows by the search term after 300 ms of idle typing; matching is a
   * case-insensitive substring test on name or description, so "lab" matches a station named "Main
   * Lab" or one described as "lab bench".
   */
  private fun observeStationSearch() {
    val searchTermFlow = _uiState
      .map { it.stationStepUiData.searchTerm }
      .debounce(300L)

    val filteredStationsFlow = stationResults
      .combine(searchTermFlow) { stations, query ->
        if (query.isBlank()) {
          stations
        } else {
          stations.filter {
            it.name.lowercase().contains(query.lowercase()) ||
              it.description
                .lowercase()
                .contains(query.lowercase())
          }
        }
      }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // This collector is the subscriber that keeps the WhileSubscribed sharing active for as long
    // as viewModelScope lives, and it copies each filtered result into the station step's list.
    viewModelScope.launch {
      filteredStationsFlow.collect { filtered ->
        _uiState.update {
          it.copy(
            stationStepUiData = it.stationStepUiData.copy(
              list = filtered
            )
          )
        }
      }
    }
  }

  /**
   * Same debounce and combine pattern as the station search, but vaults match on name only.
   */
  private fun observeVaultSearch() {
    val searchTermFlow = _uiState
      .map { it.vaultStepUiData.searchTerm }
      .debounce(300L)

    val filteredVaultsFlow = vaultResults
      .combine(searchTermFlow) { vaults, query ->
        if (query.isBlank()) {
          vaults
        } else {
          vaults.filter { it.name.lowercase().contains(query.lowercase()) }
        }
      }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    viewModelScope.launch {
      filteredVaultsFlow.collect { filtered ->
        _uiState.update { it.copy(vaultStepUiData = it.vaultStepUiData.copy(list = filtered)) }
      }
    }
  }

  /**
   * Back from the vault step exits the picker; back from the station step hides any open search
   * and returns to VaultStep without clearing the chosen vault.
   */
  private fun goBack() {
    when (_uiState.value.currentStep) {
      VaultStep -> ensureStationSelected()
      StationStep -> {
        clearSearchIfSet()
        _uiState.update {
          it.copy(currentStep = VaultStep)
        }
      }

      else -> Unit
    }
  }

  /**
   * Both selections are required; when they match the stored vault and station, it navigates at
   * once with the stored objects and skips the confirm dialog, and otherwise it shows the dialog,
   * whose answer arrives as ConfirmSwitchStation.
   */
  private fun submitStation() {
    val vaultState = _uiState.value.vaultStepUiData
    val stationState = _uiState.value.stationStepUiData

    if (stationState.selectedStation == null ||
      vaultState.selectedVault == null
    ) {
      viewModelScope.launch {
        SnackbarHostStateProvider.showSnackbar(StringResource(R.string.no_station_selected))
      }
      return
    }

    // FinalStep is set before the comparison, so both branches below leave the state on FinalStep.
    _uiState.update { it.copy(currentStep = FinalStep) }
    val currentVault = VaultStorage.loadVault(appComponents.context)
    val currentStation = StationStorage.loadStation(appComponents.context)
    if (currentVault != null && currentStation != null &&
      vaultState.selectedVault.id == currentVault.id &&
      stationState.selectedStation.id == currentStation.id
    ) {
      viewModelScope.launch {
        actionChannel.send(
          NavigationEvent.NavToLibrary(
            vault = currentVault,
            station = currentStation
          )
        )
      }
    } else {
      _uiState.update {
        it.copy(
          finalStepUiData = FinalStepUiData(showConfirmDialog = true)
        )
      }
    }
  }

  private fun selectStation(station: StationUiData) {
    _uiState.update {
      it.copy(stationStepUiData = it.stationStepUiData.copy(selectedStation = station))
    }
  }

  private fun selectVault(vault: VaultUiData) {
    _uiState.update {
      it.copy(vaultStepUiData = it.vaultStepUiData.copy(selectedVault = vault))
    }
  }

  /**
   * Preselects the stored station only if it is among the loaded rows, and otherwise leaves the
   * selection unchanged.
   */
  private fun selectCurrentStation() {
    val currentStation = StationStorage.loadStation(appComponents.context) ?: return
    val stationToSelect = findStationItemById(currentStation.id) ?: return
    _uiState.update {
      it.copy(stationStepUiData = it.stationStepUiData.copy(selectedStation = stationToSelect))
    }
  }

  /**
   * The vault passed in wins over the stored one; for example, a stored vault whose id is not
   * among the account's rows selects nothing.
   */
  private fun autoSelectVault(vault: Vault?) {
    val vaultToSelect = vault ?: VaultStorage.loadVault(appComponents.context) ?: return
    val selectedVault = findVaultItemById(vaultToSelect.id) ?: return
    _uiState.update {
      it.copy(vaultStepUiData = it.vaultStepUiData.copy(selectedVault = selectedVault))
    }
  }

  private fun clearSearchIfSet() {
    val isVisible = uiState.value.searchUiData.isVisible
    if (isVisible) {
      toggleSearchVisibility()
    }
  }

  /**
   * Hiding the search bar also empties both search terms, so after the 300 ms debounce each
   * filtered list falls back to its full result list.
   */
  private fun toggleSearchVisibility() {
    val newState = !uiState.value.searchUiData.isVisible
    _uiState.update {
      it.copy(searchUiData = it.searchUiData.copy(isVisible = newState))
    }
    if (newState == false) {
      _uiState.update {
        it.copy(
          vaultStepUiData = it.vaultStepUiData.copy(searchTerm = ""),
          stationStepUiData = it.stationStepUiData.copy(searchTerm = "")
        )
      }
    }
  }

  /**
   * Looks up the domain Station for a selected row's id.
   */
  private fun findStationById(id: String): Station? =
    stations.find { prev -> prev.id == id }

  /**
   * Looks up the UI row used for selection.
   */
  private fun findStationItemById(id: String): StationUiData? =
    stationResults.value.find { prev -> prev.id == id }

  private fun findVaultById(id: Int): Vault? =
    vaults.find { prev -> prev.id == id }

  private fun findVaultItemById(id: Int): VaultUiData? =
    vaultResults.value.find { prev -> prev.id == id }

  /**
   * Needs a selected vault that still exists in the account list; both station lists are cleared
   * before the fetch, so a failed fetch leaves them empty.
   */
  private fun loadStationsForVault() {
    val vaultToSelect = _uiState.value.vaultStepUiData.selectedVault
      ?: return
    val selectedVault = findVaultById(vaultToSelect.id) ?: return

    this@StationPickerViewModel.stations.clear()
    stationResults.value.clear()

    viewModelScope.launch(dispatcherProvider.io()) {
      _uiState.update { it.copy(isLoading = true) }

      // fetchStationsForVault and getStations resolve through the interface delegation in the class
      // header. getStations only runs if fetchStationsForVault succeeded.
      fetchStationsForVault(selectedVault)
        .onFailureSuspend { error ->
          _uiState.update {
            it.copy(
              errorMessage = DialogErrorMessage(
                title = StringResource(R.string.failed_s_title),
                message = SMErrorString(error)
              ),
              isLoading = false
            )
          }
        }.flatMap {
          // An empty station list is turned into a failure. The step then stays on VaultStep, the
          // loading view clears and a snackbar shows instead of advancing.
          getStations(selectedVault)
            .transformIf(
              predicate = { it.isEmpty() },
              transform = {
                StationManagerError(
                  VaultPickerError(201001),
                  "com.example.station_manager.vault_picker"
                )
              }
            )
            .onFailureSuspend { error ->
              _uiState.update { it.copy(isLoading = false) }
              SnackbarHostStateProvider.showSnackbar(
                SMErrorString(error)
              )
            }.onSuccessSuspend { stationList ->
              this@StationPickerViewModel.stations.addAll(stationList)
              // Rows are sorted case-insensitively by name, and selectCurrentStation runs before
              // the step changes, so the stored station is already highlighted when StationStep
              // appears.
              this@StationPickerViewModel.stations
                .map {
                  StationUiData(id = it.id, name = it.name, description = it.description)
                }.sortedBy {
                  it.name.lowercase()
                }.also {
                  this@StationPickerViewModel.stationResults.value.addAll(it)
                  selectCurrentStation()
                  _uiState.update {
                    it.copy(currentStep = StationStep, isLoading = false)
                  }
                }
            }
        }
    }
  }

  /**
   * Starts the observers before loading vaults so that filtered lists reach the UI state, parses
   * any vault JSON from saved state for auto-selection, and restores a pending error dialog last.
   */
  fun initialize() {
    observeVaultSearch()
    observeStationSearch()
    val vaultJson = savedStateHandle.currentVaultFlow().value
    loadVaultList(vaultJson?.let { VaultParser.parse(it) })
    restoreSearchState()
  }

  fun onAction(action: StationSelectAction) {
    when (action) {
      StationSelectAction.PrevClick -> {
        goBack()
      }

      StationSelectAction.NextClick -> {
        advanceStep()
      }

      is StationSelectAction.ConfirmSwitchStation -> {
        // Either answer hides the dialog; confirming stays on FinalStep and starts the load, while
        // declining returns to StationStep with the selection kept.
        val confirmedShift = action.didConfirm
        val nextStep = if (confirmedShift) FinalStep else StationStep
        _uiState.update {
          it.copy(
            finalStepUiData = FinalStepUiData(showConfirmDialog = false),
            currentStep = nextStep
          )
        }

        if (confirmedShift) {
          launchStationLoad()
        }
      }

      is StationSelectAction.SelectVault -> {
        selectVault(action.vaultUi)
      }

      is StationSelectAction.SelectStation -> {
        selectStation(action.stationUi)
      }

      StationSelectAction.ResetErrorMessage -> {
        _uiState.update { it.copy(errorMessage = null) }
      }

      StationSelectAction.ToggleSearchBar -> {
        toggleSearchVisibility()
      }
    }
  }

  /**
   * Stores the term for whichever list is showing; the debounced observers do the filtering, and
   * typing on FinalStep is ignored.
   */
  fun onSearchQueryChanged(value: String) {
    when (_uiState.value.currentStep) {
      VaultStep -> {
        _uiState.update {
          it.copy(vaultStepUiData = it.vaultStepUiData.copy(searchTerm = value))
        }
      }

      StationStep -> {
        _uiState.update {
          it.copy(stationStepUiData = it.stationStepUiData.copy(searchTerm = value))
        }
      }

      else -> Unit
    }
  }
}
