/*
 * Holds the settings dialog state in a StateFlow. applySettings normalizes the incoming settings,
 * keeps them as the baseline and publishes the options to show. updateOptions then swaps only the
 * shown options. Both recompute saveEnabled by comparing the shown options with that baseline, so
 * applySettings has to run first for that comparison to mean anything.
 */
package app.settings

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class SettingsViewModel : ViewModel() {

    private val stateFlow = MutableStateFlow(SettingsState())

    val uiState = stateFlow.asStateFlow()

    /**
     * Baseline for saveEnabled. It starts as the default state's options, and only applySettings
     * replaces it.
     */
    private var settings = uiState.value.options

    fun applySettings(settingsOptions: ViewerSettings, stateOptions: ViewerSettings?, context: Context) {
        var stateOptions = stateOptions
        // ScreenAwake is only available if the timeout is set to NoTimeout (0 or MAX)
        if (!isNoTimeout(settingsOptions.screenTimeoutMillis)) {
            // This changes the caller's set in place, not a copy.
            settingsOptions.visibleItems.remove(SettingsMenuItemType.SCREEN_AWAKE)
        }
        // If scroll mode is continuous, also change to auto layout.
        resetLayoutIfContinuous(settingsOptions)
        // Only settingsOptions goes through the normalization above. A non-null stateOptions is
        // published unchanged, and a null one becomes the baseline instance itself, so saveEnabled
        // starts false.
        if (stateOptions == null) {
            // If value is null, set it the same as settings.
            stateOptions = settingsOptions
        }
        settings = settingsOptions
        stateFlow.update {
            uiState.value.copy(
                options = stateOptions,
                saveEnabled = !settings.sameSettings(stateOptions),
                theme = SettingsDialogStyle(context),
            )
        }
    }

    /**
     * The baseline is left alone, so saveEnabled becomes false again whenever the options match
     * the values last given to applySettings.
     */
    fun updateOptions(settingsOptions: ViewerSettings) {
        stateFlow.update {
            uiState.value.copy(
                options = settingsOptions,
                saveEnabled = !settings.sameSettings(settingsOptions),
            )
        }
    }

    private fun resetLayoutIfContinuous(options: ViewerSettings) {
        if (options.scrollMode == PageScrollMode.CONTINUOUS) {
            // If scroll mode is continuous, also change to auto layout.
            options.layoutMode = PageLayoutMode.AUTO
        }
    }

    private fun isNoTimeout(timeoutMillis: Long): Boolean {
        return (timeoutMillis == 0L || timeoutMillis == Long.MAX_VALUE)
    }

    companion object {
        /**
         * Every call builds a new SettingsViewModel whatever modelClass asks for, so the unchecked
         * cast holds only for SettingsViewModel or a supertype.
         */
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return SettingsViewModel() as T
            }
        }
    }
}
