/*
 * Shows the presets section only when its entry is visible. On selection it copies the current
 * options, takes scroll mode, layout mode and scroll direction from the preset, and passes the
 * result to the update callback.
 */
package app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pspdfkit.configuration.settings.SettingsMenuItemType

class PresetsItemContent(
    private val settingsState: SettingsState,
    private val updateOptions: (ViewerSettings) -> Unit
    ) {

    private fun applyPreset(preset: PresetData) {
        val newSettings = settingsState.options.copy()
        newSettings.setScrollMode(preset.scrollMode)
        newSettings.setLayoutMode(preset.layoutMode)
        newSettings.setScrollDirection(preset.scrollDirection)
        updateOptions.invoke(newSettings)
    }

    @Composable
    fun LazyItemScope.presetsItem() {
        // Returning before emitting anything still leaves the list item in place, just empty, so
        // hiding presets also hides the divider below it.
        if (!settingsState.options.visibleItems.contains(SettingsMenuItemType.PRESETS)) {
            return
        }

        SettingsUiComponents.SettingsPresetSection(settingsState) { preset ->
            applyPreset(preset)
        }
        SettingsUiComponents.SettingsDivider()
    }
}
