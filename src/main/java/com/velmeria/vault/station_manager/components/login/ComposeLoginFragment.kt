/*
 * Shows the login screen in a Compose fragment, but first checks whether a stored vault, an active
 * session and no stored station allow jumping straight to that vault. If they do not, it draws
 * LoginScreen from the view model's UI state and sends user actions back to the view model.
 * One-off effects from the view model's event stream become navigation, browser launches,
 * snackbars, diagnostics sharing or finishing the activity. Both the direct jump and the
 * NavigateToVault effect pass the activity's launch deep link through resolveLaunchState to get an
 * error title and message to carry along.
 */
package com.velmeria.vault.station_manager.components.login

import app.login.model.BuildTypeProvider
import app.login.model.DeviceRootDetection
import app.buildinfo.DefaultBuildConfig
import app.common.DefaultDispatcherProvider
import app.login.model.LoginEffect
import app.login.model.VaultNameResolver
import app.ui.scaffold.ScaffoldHost
import client.VaultClient
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.Fragment
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import app.cache.DeepLinkParser
import app.cache.SnackbarMessages
import app.login.LoginScreen
import app.login.LoginViewModel
import app.support2.CachedFileUriProvider
import app.ui.support.DiagnosticsSharer
import app.theme.SMTheme
import viewmodel.appViewModels
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage

class ComposeLoginFragment : Fragment() {
    /**
     * The view model is built through appViewModels from the app components, root detection,
     * build-type and build-config info, a cached-file URI provider bound to the given authority,
     * and the default dispatchers.
     */
    private val viewModel: LoginViewModel by appViewModels { _, appComps ->
        LoginViewModel(
            appComps,
            DeviceRootDetection,
            BuildTypeProvider(appComps.context),
            DefaultBuildConfig(),
            CachedFileUriProvider(
                appComps.context,
                "com.velmeria.vault.station_manager.fileprovider"
            ),
            DefaultDispatcherProvider,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = content {
        // This check runs inside the composable content before any state is collected. When it has
        // already navigated, an empty Box is emitted and the rest of the login UI is skipped.
        if (tryDeepLinkNavigation()) {
            Box(modifier = Modifier) // Navigation already started; render nothing
            return@content
        }

        val state by viewModel.uiState.collectAsStateWithLifecycle()
        ScaffoldHost(events = viewModel.uiEvents) { effect ->
            when (effect) {
                LoginEffect.NavigateBack -> NavHistory.navigateBack(findNavController(), requireContext())
                LoginEffect.Finish -> requireActivity().finish()
                is LoginEffect.OpenUrl -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(effect.url))
                    // The view intent is started only if some activity can handle the URL.
                    // Otherwise the browser error snackbar is shown, so startActivity never gets
                    // an unresolvable intent.
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        context?.startActivity(intent)

                    } else {
                        showErrorMessage()
                    }
                }

                is LoginEffect.NavigateToVault -> {
                    val currentVault = VaultStorage.loadVault(requireContext())
                    val currentStation = StationStorage.loadStation(requireContext())
                    // The authenticated vault is the current user's first vault. It is null when
                    // there is no user or the user has no vaults.
                    val authVault: Vault? = VaultClient.currentUser?.vaults?.firstOrNull()

                    // Reset is true here, so the launch deep link is cleared once it has been
                    // read. Later NavigateToVault effects then resolve with no link.
                    val (errorTitle, errorMessage) = resolveLaunchState(
                        currentVault,
                        authVault,
                        currentStation,
                        true
                    )
                    // Navigation targets the vault carried by the effect. The stored vault and
                    // station only feed the deep-link resolution.
                    NavHistory.navigateToVaultWithError(findNavController(), effect.vault, errorMessage, errorTitle)
                }

                LoginEffect.NavigateToStationList -> {
                    val currentVault = VaultStorage.loadVault(requireContext())
                    val currentStation = StationStorage.loadStation(requireContext())
                    // Both a vault and a station must be stored. Otherwise this effect does
                    // nothing.
                    if (currentVault != null && currentStation != null) {
                        NavHistory.navigateToStationList(
                            findNavController(),
                            currentVault,
                            currentStation,
                            requireContext()
                        )
                    }
                }

                is LoginEffect.ShowMessage -> SnackbarMessages.showSnackbar(
                    view,
                    requireContext(),
                    effect.message
                )
                is LoginEffect.ShowDiagnostics -> DiagnosticsSharer.share(
                    requireContext(),
                    "Diagnostics: release 253.0.0.7088",
                    "Diagnostics",
                    effect.content
                )
            }
        }

        SMTheme {
            LoginScreen(
                loginState = state,
                onAction = viewModel::onAction
            )
        }

    }

    /**
     * Passes the activity's launch URI, together with the vaults and station, to
     * DeepLinkParser.resolveLink and returns the second and third parts of its result as the error
     * title and message. When reset is true, the intent's data is set to null after parsing so the
     * same link is not resolved again.
     */
    private fun resolveLaunchState(
        currentVault: Vault?,
        authVault: Vault?,
        currentStation: Station?,
        reset: Boolean
    ): Pair<String?, String?> {
        // Deep-link URI the activity was launched with, if any
        val deepLinkUri = (activity?.intent?.data)

        val eventData = DeepLinkParser.resolveLink(
            currentVault,
            authVault,
            currentStation,
            deepLinkUri,
            requireContext()
        )
        if (reset) {
            activity?.intent?.data = null
        }
        return Pair(eventData.second, eventData.third)
    }

    // Navigates straight to the stored vault when allowed; returns true if it did
    private fun tryDeepLinkNavigation(): Boolean {
        val currentVault = VaultStorage.loadVault(viewModel.appComps.context)
        val currentStation = StationStorage.loadStation(viewModel.appComps.context)
        // For example, an active session with a stored vault and no stored station gives true. A
        // stored station, or no stored vault, gives false and the login screen is shown.
        val navigatesDirectly = VaultNameResolver.hasActiveSession(viewModel.appComps) && currentVault != null && currentStation == null
        // The stored vault is passed as both the current and the authenticated vault. The deep
        // link is consumed only when this method navigates directly.
        val (errorTitle, errorMessage) = resolveLaunchState(
            currentVault,
            currentVault,
            currentStation,
            navigatesDirectly
        )
        if (navigatesDirectly) {
            NavHistory.navigateToVaultWithError(findNavController(), currentVault, errorMessage, errorTitle)
            return true
        }
        return false
    }

    private fun showErrorMessage() {
        // The snackbar is anchored to the fragment's view. It is used when no installed app can
        // open a URL from an OpenUrl effect.
        SnackbarMessages.showSnackbar(view, requireContext(), getString(R.string.login_error_browser))
    }
}
