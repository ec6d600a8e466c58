/*
 * Runs the logout screen. On creation it moves any saved error title and message into the UI
 * state, with a retry button label, and clears them from the handle. logout() starts at most once
 * per instance: on the IO dispatcher it loads the stored vault and, if one exists, uploads and
 * deletes user data, turning any exception into an error in the state. If no error is set, it
 * waits one second and sends a Logout event. Confirming the alert clears the error and sends the
 * same event after one second, without rerunning cleanup.
 */
package com.velmeria.vault.station_manager.components.logout

import alert.ErrorInfo
import alert.LogoutUiState
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.StationCleanup
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage
import app.common.DefaultDispatcherProvider
import app.common.DispatcherProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.ui.support.clearErrorMessages
import app.ui.support.errorMessageFlow
import app.ui.support.errorTitleFlow
import app.ui.support.stateIn
import galnotro.GalnoTro
import kotlin.time.Duration.Companion.seconds

class LogoutViewModel(
    val appComps: AppDependencies,
    private val savedStateHandle: SavedStateHandle,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider
) :
    ViewModel() {

    private val stateFlow = MutableStateFlow(LogoutUiState())
    val uiState = stateFlow.stateIn(viewModelScope)

    /**
     * Conflated, so an unconsumed event is replaced by a newer send rather than queued.
     */
    private val eventChannel = Channel<LogoutEvent>(Channel.CONFLATED)
    val eventFlow = eventChannel.receiveAsFlow()

    init {
        loadSavedState()
    }

    private fun loadSavedState() {
        // Missing values become empty strings, and an empty message shows no error even when a
        // title exists. Clearing right after reading stops the same error from being shown again
        // later.
        val errorTitle = savedStateHandle.errorTitleFlow().value ?: ""
        val errorMsg = savedStateHandle.errorMessageFlow().value ?: ""
        savedStateHandle.clearErrorMessages()
        if (errorMsg.isNotEmpty()) {
            stateFlow.update {
                val button = appComps.context.getString(R.string.tap_to_retry)
                it.withError(ErrorInfo(errorTitle, errorMsg, button))
            }
        }
    }

    /**
     * Per instance, so a new ViewModel starts at false and can run the cleanup again.
     */
    private var logoutStarted = false

    fun logout() {
        // A view created again (e.g. on rotation) calls this again; the cleanup runs once.
        if (logoutStarted) return
        logoutStarted = true
        viewModelScope.launch(dispatcherProvider.io()) {
            val vault = VaultStorage.loadVault(appComps.context)
            if (vault != null) {
                try {
                    StationCleanup.uploadAndDeleteUserData(appComps, vault, appComps.context)
                } catch (e: Exception) {
                    GalnoTro.logError("Error during logout: ${e.message}")
                    stateFlow.update {
                        val button = appComps.context.getString(R.string.tap_to_retry)
                        it.withError(ErrorInfo("", e.message ?: e.toString(), button))
                    }
                }
            }
            // if there are any errors, don't logout
            if (uiState.value.error != null) return@launch

            delay(1.seconds)
            eventChannel.send(LogoutEvent.Logout)
        }
    }

    fun onAction(action: LogoutAction) {
        when (action) {
            LogoutAction.AlertConfirmed -> {
                viewModelScope.launch {
                    // clear the error message
                    stateFlow.update { it.withError(null) }

                    delay(1.seconds)
                    eventChannel.send(LogoutEvent.Logout)
                }
            }
        }
    }
}
