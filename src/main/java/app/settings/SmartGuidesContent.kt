/*
 * Shows a smart-guides switch 24 dp below the preceding content, inside an animated-visibility
 * scope. Toggling it sends onChange a copy of the options with showSmartGuides set, and the switch
 * shows the new value only once state is updated.
 */
package app.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pspdfkit.R

@Composable
internal fun AnimatedVisibilityScope.SmartGuidesContent(state: SettingsState, spacing: Dp, onChange: (ViewerSettings) -> Unit) {
    Column {
        Spacer(modifier = Modifier.height(24.dp))

        val isChecked = state.options.showSmartGuides
        SettingsUiComponents.SettingsSwitch(isChecked, R.string.pspdf__show_smart_guides, spacing) {
            applySmartGuides(onChange, state, it)
        }
    }
}

/**
 * Every other option value is carried over from state.options unchanged.
 */
private fun applySmartGuides(onChange: (ViewerSettings) -> Unit, state: SettingsState, isChecked: Boolean) {
    onChange.invoke(
        state.options.copy().apply {
            showSmartGuides = isChecked
        },
    )
}
