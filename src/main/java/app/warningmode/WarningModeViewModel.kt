/*
 * Turns WarningModeManager flows into banner UI state and one-time popup events. Three coroutines
 * started in init merge banner text and visibility into one MutableStateFlow, and turn a true
 * popup flag into a popup message sent over a channel. Popups can also be requested through
 * handleAction or showPopupIfNeeded. Dismiss clears the manager's popup flag, and a hidden banner
 * calls the injected dismiss handler.
 */
package app.warningmode

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmeria.vault.station_manager.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.stateIn as stateInAndAwait
import kotlinx.coroutines.launch
import app.station.state.WarningModeManager
import app.ui.support.stateIn

class WarningModeViewModel(
    private val warningModeManager: WarningModeManager,
    private val resources: Resources,
    private val warningModeDialogDismissHandler: () -> Unit
) : ViewModel() {
    /**
     * Only the observers below write this state; the UI reads it through uiState.
     */
    private val mutableUiState = MutableStateFlow(WarningModeUiState())
    val uiState = mutableUiState.stateIn(viewModelScope)

    /**
     * CONFLATED keeps only the newest unsent popup, so several requests made before the UI
     * collects yield one popup; receiveAsFlow hands each event to a single collector.
     */
    private val popupEvents = Channel<ShowPopupOneTimeMessage>(Channel.CONFLATED)
    val eventFlow = popupEvents.receiveAsFlow()

    init {
        observeDismissRequests()
        observeBannerState()
        observeWarningModeState()
    }

    private fun observeWarningModeState() {
        viewModelScope.launch {
            // The single-argument stateIn suspends until the first value arrives, and collecting
            // the resulting StateFlow keeps this coroutine running for the ViewModel's lifetime.
            warningModeManager.warningConfig().onEach { config ->
                mutableUiState.update { 
                    // update retries the copy atomically, so a visibility change written
                    // concurrently by observeBannerState is kept.
                    it.copy(
                        bannerText = config.bannerText
                        // Don't override isShowingBanner here - let observeBannerState handle it
                    ) 
                }
            }.stateInAndAwait(viewModelScope).collect()
        }
    }

    private fun observeBannerState() {
        viewModelScope.launch {
            warningModeManager.warningModeFlagState().onEach { isVisible ->
                // When the banner is hidden, notify the dismiss handler
                if (!isVisible) {
                    // Runs on every false emission, including the first one if the flag starts out
                    // false.
                    warningModeDialogDismissHandler()
                }
                
                mutableUiState.update { 
                    it.copy(isShowingBanner = isVisible) 
                }
            }.stateInAndAwait(viewModelScope).collect()
        }
    }

    private fun observeDismissRequests() {
        viewModelScope.launch {
            warningModeManager.popupFlagState().collect { shouldShow ->
                if (shouldShow) {
                    showPopupMessage()
                }
            }
        }
    }

    private fun showPopupMessage() {
        viewModelScope.launch {
            val title = resources.getString(R.string.warning_mode_popup_title)
            // An empty popupText falls back to the default string; for example, "" yields
            // warning_mode_default_popup.
            val message = warningModeManager.warningConfig().value.popupText.ifEmpty {
                resources.getString(R.string.warning_mode_default_popup)
            }
            popupEvents.send(ShowPopupOneTimeMessage(title = title, message = message))
        }
    }

    fun handleAction(action: WarningModeUiAction) {
        when (action) {
            is WarningModeUiAction.ShowPopup -> {
                showPopupMessage()
            }
            is WarningModeUiAction.Dismiss -> {
                // Only clears the manager's flag; no event is sent from here.
                warningModeManager.clearPopupFlag()
            }
        }
    }

    fun showPopupIfNeeded() {
        // Reads the flag once rather than observing it, so each call sends at most one popup.
        if (warningModeManager.getLastWarningModeFlag()) {
            showPopupMessage()
        }
    }
}
