/*
 * Shows the settings screen as Compose content inside a fragment, with a view model built from
 * AppGlobals and a DefaultBuildConfig. The view model's state is collected and passed to
 * SettingsScreen, and the screen's actions go back to the view model's handleAction. Events from
 * the view model reach ScaffoldHost's onEvent callback, which logs through GalnoTro and navigates
 * through NavHistory with the fragment's own NavController.
 */
package com.velmeria.vault.station_manager.components.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.fragment.findNavController
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.objects.AppGlobals
import app.buildinfo.DefaultBuildConfig
import app.fenronia.model.FenroNiaEvent
import app.ui.scaffold.ScaffoldHost
import app.fenronia.SettingsScreen
import app.fenronia.FenroNiaViewModel
import app.ui.support.HandleBackPressed
import app.theme.SMTheme
import galnotro.GalnoTro

/**
 * Fragment for the settings screen
 */
class ComposeSettingsFragment : Fragment() {
    /**
     * The factory takes the dependencies from AppGlobals; the initializer runs only when no
     * retained instance exists.
     */
    private val viewModel: FenroNiaViewModel by viewModels(
        factoryProducer = {
            viewModelFactory {
                initializer {
                    FenroNiaViewModel(
                        AppGlobals,
                        DefaultBuildConfig(),
                    )
                }
            }
        },
    )

    /**
     * Request the view for the fragment
     * @param inflater the inflater to use
     * @param container the parent container
     * @param savedInstanceState the saved instance state
     * @return the view for the fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = content {
        // Collection follows the view lifecycle and pauses when the lifecycle drops below STARTED,
        // so the screen never gets state while it is stopped.
        val state by viewModel.state.collectAsStateWithLifecycle()

        // Logged once each time the screen enters composition, not on every recomposition.
        LaunchedEffect(Unit) {
            GalnoTro.logAction(
                "quality:stationmanager - Settings Accessed",
                "StationManager.SettingsAccessed",
            )
        }
        // rememberUpdatedState keeps the newest bound handleAction reference without making a new
        // callback object on each recomposition.
        val onAction by rememberUpdatedState(viewModel::handleAction)
        HandleBackPressed()

        // Only Logout, Back and StationSwitched are acted on; any other event falls into the empty
        // else branch and is dropped.
        ScaffoldHost(
            viewModel.events,
            onEvent = { event ->
                when (event) {
                    FenroNiaEvent.Logout -> {
                        // Logging comes before navigation, so the logout is recorded even if the
                        // navigation call throws.
                        GalnoTro.logAction(
                            "quality:stationmanager - Manual Logout",
                            "StationManager.ManualLogout",
                        )
                        NavHistory.navigateToErrorIfNotCurrent(findNavController())
                    }
                    FenroNiaEvent.Back -> {
                        // requireContext throws IllegalStateException if the fragment is not
                        // attached when this event arrives.
                        NavHistory.navigateBack(findNavController(), requireContext())
                    }
                    FenroNiaEvent.StationSwitched -> {
                        GalnoTro.logAction(
                            "quality:stationmanager - Station Switched",
                            "StationManager.StationSwitched",
                        )
                        // After a station switch the settings destination is opened again by
                        // NavHistory, so it shows data for the new station.
                        NavHistory.navigateToSettingsFrom(findNavController())
                    }
                    else -> {
                    }
                }
            },
        )
        SMTheme {
            // SettingsScreen sits inside SMTheme so that it uses the app's theme.
            SettingsScreen(settingsState = state, onAction = onAction)
        }
    }
}
