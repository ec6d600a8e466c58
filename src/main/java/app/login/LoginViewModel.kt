/*
 * Drives the login screen: onAction edits the credential fields in a single LoginState flow or
 * starts the login chain, and one-off navigation or message effects go out through a conflated
 * channel exposed as uiEvents. A login request runs on the IO dispatcher through ordered checks
 * (root, empty fields, diagnostics export, admin-user match, debug commands) and only then calls
 * the auth service. Admin mode is set at construction from the stored vault and station. It
 * decides both the user-match rule and where a successful login navigates.
 */
package app.login

import app.buildinfo.BuildConfigContract
import app.login.model.BuildTypeProvider
import app.login.model.LoginAction
import app.login.model.LoginEffect
import app.login.model.LoginState
import app.login.model.RootDetectionService
import app.login.model.VaultNameResolver
import app.cache.SortPreferenceKeys
import app.common.DefaultDispatcherProvider
import app.common.DispatcherProvider
import app.response.ErrorCategory
import app.response.VaultError
import app.support2.FileUriProvider
import app.ui.support.stateIn
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import error.display.ErrorMessageMapper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import galnotro.GalnoTro

class LoginViewModel(
    val appComps: AppDependencies,
    private val rootDetectionService: RootDetectionService,
    private val buildTypeProvider: BuildTypeProvider,
    private val buildVersionProvider: BuildConfigContract,
    private val fileUriProvider: FileUriProvider,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider,
) : ViewModel(),
    BuildTypeProvider by buildTypeProvider,
    BuildConfigContract by buildVersionProvider,
    RootDetectionService by rootDetectionService {

    private val state = MutableStateFlow(LoginState())
    val uiState = state.stateIn(viewModelScope)

    /**
     * CONFLATED means send never suspends and only the latest unreceived effect is kept, so a new
     * effect replaces one the collector has not read yet.
     */
    private val eventChannel = Channel<LoginEffect>(Channel.CONFLATED)
    val uiEvents: Flow<LoginEffect> = eventChannel.receiveAsFlow()

    /**
     * Admin mode is settled here before any action, since isUserMatch and attemptLogin read it.
     */
    init {
        updateAdminMode()
        state.update { it.copy(buildVersion = getBuildVersion()) }
    }

    private fun updateAdminMode() {
        val vault = VaultStorage.loadVault(appComps.context)
        val station = StationStorage.loadStation(appComps.context)
        // Admin mode needs all three: a saved vault per VaultNameResolver, a stored vault and a
        // stored station; otherwise the flag is left as it was.
        if (VaultNameResolver.isVaultSaved(appComps) && vault != null && station != null) {
            state.update { it.copy(isAdminMode = true) }
        }
    }

    private fun clearCredentials() {
        state.update { it.copy(username = "", password = "") }
    }

    private suspend fun attemptLogin() {
        // Credentials are trimmed for the request, but isInputEmpty checks the untrimmed values,
        // so a field of only spaces passes that check and is sent empty.
        val username = uiState.value.username.trim()
        val password = uiState.value.password.trim()
        setLoading(true)

        val result = appComps.authService.login(username, password)
        val error = result.error
        // On failure the mapped error text becomes the screen message and the fields stay filled
        // for another try.
        if (error != null) {
            logInvalidPassword(error)
            state.update {
                it.copy(message = ErrorMessageMapper.vaultErrorMessage(appComps.context, error).message)
            }
        } else {
            val vault = result.currentVault
            // A success without a current vault sends no effect and leaves the fields filled; only
            // the loading flag is reset.
            if (vault != null) {
                // An already saved vault is kept rather than overwritten by the one just returned.
                if (!VaultNameResolver.isVaultSaved(appComps)) {
                    VaultStorage.saveVault(vault, appComps.context)
                }

                // Each successful login resets the all-documents sort order to A_Z.
                appComps.preferences.putString(SortPreferenceKeys.allDocumentsSortKey(), "A_Z")
                if (uiState.value.isAdminMode) {
                    eventChannel.send(LoginEffect.NavigateToStationList)
                } else {
                    eventChannel.send(LoginEffect.NavigateToVault(vault))
                }
                clearCredentials()
            }
        }

        // Reached on both branches, so the loading flag is cleared after every attempt that
        // returns normally.
        setLoading(false)
    }

    private fun runStartupChecks() {
        viewModelScope.launch(dispatcherProvider.io()) {
            val context = appComps.context

            // The first true branch wins; for example, on a rooted device with empty fields only
            // the root message is shown. exportDiagnostics and handleDebugCommand do their work
            // inside the check, and a true result ends the chain without logging in.
            when {
                isRooted() -> {
                    state.update { it.copy(message = context.getString(R.string.alert_root_support_message)) }
                }
                isInputEmpty() -> {
                    state.update { it.copy(message = context.getString(R.string.username_password_are_required)) }
                }
                exportDiagnostics() -> return@launch
                !isUserMatch() -> {
                    // In admin mode, a username that differs, ignoring case, from the current auth
                    // user gets a message naming the resolved vault.
                    val s = VaultNameResolver.resolveVaultName(appComps)
                    state.update { it.copy(message = context.getString(R.string.invalid_vault_name, s)) }
                }
                handleDebugCommand() -> return@launch
                else -> attemptLogin()
            }
        }
    }

    private fun emitVaultSelected() {
        val vault = VaultStorage.loadVault(appComps.context)

        // With a stored vault the screen goes back; without one the flow finishes.
        viewModelScope.launch {
            if (vault != null) {
                eventChannel.send(LoginEffect.NavigateBack)
            } else {
                eventChannel.send(LoginEffect.Finish)
            }
        }
    }

    private fun isInputEmpty(): Boolean {
        return state.value.username.isEmpty() || state.value.password.isEmpty()
    }

    private fun isUserMatch(): Boolean {
        // Outside admin mode any username matches; in admin mode a missing current user fails,
        // since a non-null username never equals null.
        return if (state.value.isAdminMode != true) {
            true
        } else state.value.username.lowercase() == appComps.authService.getCurrentUser()?.username?.lowercase()
    }

    private fun logInvalidPassword(error: VaultError) {
        // Only auth-domain errors whose AuthError id is 100000 are logged.
        if (error.domain == ErrorCategory.auth && (error.errorType as? AuthError)?.id == 100000) {
            GalnoTro.logDebug("Manual password entry invalid isAdminMode: ${uiState.value.isAdminMode}")
        }
    }

    // Debug builds accept maintenance commands typed into the login fields.
    private fun handleDebugCommand(): Boolean {
        if (!isDebugBuild()) return false

        val user = state.value.username
        val value = state.value.password
        // The password selects the command and the username carries its argument; any other
        // password returns false so the chain goes on to attemptLogin.
        when (value) {
            "auth4280" -> {
                appComps.authService.setLoginUrl(user)
                viewModelScope.launch {
                    eventChannel.send(LoginEffect.ShowMessage("Auth URL has been updated to: $user"))
                }
            }
            "apiversion" -> {
                // On success the message reports the version read back from the auth service;
                // otherwise it echoes the rejected input.
                val message = if (appComps.authService.setApiVersion(user)) {
                    "APIVersion has been updated to: ${appComps.authService.getApiVersion()}. Please relaunch the app!"
                } else "APIVersion format is wrong: $user!"
                viewModelScope.launch {
                    eventChannel.send(LoginEffect.ShowMessage(message))
                }
            }
            else -> return false
        }
        // Reached only for a recognised command.
        clearCredentials()
        return true
    }

    private fun exportDiagnostics(): Boolean {
        if (!isDebugBuild()) return false

        // Matching ignores case, and because isInputEmpty runs first the password must still be
        // non-empty.
        if (state.value.username.lowercase() != "diagnostics") return false

        // With no log bytes it still returns true, ending the chain with no message and the fields
        // left filled.
        val bytes = GalnoTro.readLogBytes() ?: return true
        viewModelScope.launch {
            // If no URI is produced, no effect is sent.
            val uri = fileUriProvider.getCachedUri("diagnostics", "diagnostics.txt") {
                it.write(bytes)
            } ?: return@launch
            eventChannel.send(LoginEffect.ShowDiagnostics(uri))
        }

        clearCredentials()
        return true
    }

    private fun setLoading(isLoading: Boolean) {
        state.update { it.copy(isLoading = isLoading) }
    }

    /**
     * Editing either field clears the current message; Login and Cancel start their work and
     * return at once.
     */
    fun onAction(action: LoginAction) {
        when (action) {
            LoginAction.ForgotPassword -> viewModelScope.launch {
                eventChannel.send(LoginEffect.OpenUrl("https://login.docs-portal.example/auth/forgotpassword"))
            }
            LoginAction.ForgotUsername -> viewModelScope.launch {
                eventChannel.send(LoginEffect.OpenUrl("https://login.docs-portal.example/auth/forgotusername"))
            }
            is LoginAction.PasswordChanged -> state.update { it.copy(password = action.value, message = "") }
            LoginAction.Login -> runStartupChecks()
            LoginAction.Cancel -> emitVaultSelected()
            is LoginAction.UsernameChanged -> state.update { it.copy(username = action.value, message = "") }
        }
    }
}
