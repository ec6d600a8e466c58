/*
 * Hosts a Compose station picker inside a fragment. A fragment-scoped picker view model is built
 * from the app dependencies, and an activity-scoped sync view model is built lazily from the
 * picker's own dependencies. onCreateView collects the picker's UI state, passes user actions and
 * query changes back to it, and sends its navigation events either back through the navigation
 * history or on to the library. Going to the library stops the shared sync first, then resets the
 * navigation graph to the chosen vault and station.
 */
package com.velmeria.vault.station_manager.components.selectstation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import app.attrs.ScreenRoute
import app.cache.SnackbarMessages
import app.common.SMViewModelFactory
import app.station.StationSourceAdapter
import app.stations.DefaultStationDeviceSource
import app.stations.VaultStationRepository
import app.theme.SMTheme
import app.ui.components.SnackbarEvent
import app.ui.components.SnackbarHostStateProvider
import app.ui.scaffold.ScaffoldHost
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.components.library.sync.PollingSyncScheduler
import com.velmeria.vault.station_manager.components.library.sync.SyncViewModel
import station.select.NavigationEvent
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import selectstation.StationPickerViewModel
import selectstation.SelectStationScreen

/**
 * Compose-based station selection screen.
 */
class ComposeSelectStationFragment : Fragment() {

    /**
     * The factory lambda runs on first access, so the arguments read inside it are whatever the
     * fragment holds at that moment.
     */
    private val stationPickerViewModel by viewModels<StationPickerViewModel> {
        // autoConfirm is true only when the PREV_SCREEN argument equals the settings route. A
        // missing argument or bundle gives null, which compares false.
        val vm: (SavedStateHandle, AppDependencies) -> StationPickerViewModel =
            { savedStateHandle, appComps ->
                val repository = VaultStationRepository(
                    appComps,
                    appComps.vaultApi,
                    appComps.versionFetcher,
                    appComps.enforcementDateStore,
                    appComps.clientPermissionsManager,
                )
                val deviceSource = DefaultStationDeviceSource(appComps, appComps.stationDeviceRepository)
                val prevScreen = arguments?.getString("PREV_SCREEN")
                val fromSettings = prevScreen == ScreenRoute.SETTINGS.route
                StationPickerViewModel(
                    appComponents = appComps,
                    savedStateHandle = savedStateHandle,
                    vaultValidationService = repository,
                    stationSelectionService = deviceSource,
                    vaultApi = appComps.vaultApi,
                    vaultAuth = appComps.authService,
                    autoConfirm = fromSettings,
                )
            }
        SMViewModelFactory(vm)
    }

    // Shared with the activity so the library screen sees the same sync state.
    private val syncViewModel: SyncViewModel by activityViewModels {
        // Reading stationPickerViewModel here means that creating the sync view model also creates
        // the picker view model if it does not exist yet. The factory is used only when the
        // activity's store has no SyncViewModel yet.
        SMViewModelFactory { _, _ ->
            SyncViewModel(
                appComps = stationPickerViewModel.appComponents,
                foregroundSyncScheduler = PollingSyncScheduler(stationPickerViewModel.appComponents),
                backgroundSyncScheduler = StationSourceAdapter(stationPickerViewModel.appComponents.context),
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView = content {
        // This host takes the snackbar host state from the composition local and hands each
        // snackbar event to showSnackbar.
        ScaffoldHost(SnackbarHostStateProvider.current) { event ->
            showSnackbar(event)
        }

        // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
        // uiState keeps its last value during that time.
        val uiState = stationPickerViewModel.uiStateFlow().collectAsStateWithLifecycle().value
        // rememberUpdatedState lets the screen keep calling the latest function references across
        // recompositions without restarting effects that captured them.
        val onAction by rememberUpdatedState(stationPickerViewModel::onAction)
        val onSearchQueryChanged by rememberUpdatedState(stationPickerViewModel::onSearchQueryChanged)

        ScaffoldHost(
            stationPickerViewModel.actionFlow,
            stationPickerViewModel
        ) { event ->
            when (event) {
                // Back navigation goes through NavHistory rather than a plain popBackStack, using
                // the fragment's context.
                NavigationEvent.NavToPreviousScreen ->
                    NavHistory.navigateBack(findNavController(), requireContext())
                is NavigationEvent.NavToLibrary ->
                    navigateToLibrary(event.vault, event.station)
            }
        }

        // Because the key is the fragment, initialize runs once each time this content enters
        // composition, not on every recomposition.
        LaunchedEffect(this@ComposeSelectStationFragment) {
            stationPickerViewModel.initialize()
        }

        SMTheme {
            SelectStationScreen(
                uiState = uiState,
                onAction = onAction,
                onQueryChange = onSearchQueryChanged,
            )
        }
    }

    /**
     * The message is resolved against the context at display time, because resolve needs one to
     * produce text.
     */
    private fun showSnackbar(event: SnackbarEvent) {
        val context = requireContext()
        SnackbarMessages.show(context, event.message.resolve(context))
    }

    /**
     * The sync view model is activity-scoped, so stopping it here stops the same instance that
     * other screens in the activity observe.
     */
    private fun navigateToLibrary(vault: Vault, station: Station) {
        syncViewModel.stopSync()

        NavHistory.setStationGraph(
            findNavController(),
            requireContext(),
            vault,
            station,
            null,
            null,
            false,
        )
    }
}
