package app.ui.support

import app.common.StringValue
import app.station.state.WarningModeManager
import app.ui.components.DialogErrorMessage
import com.velmeria.vault.station_manager.R

/**
 * Extension function for [WarningModeManager] that converts its current state
 * into a [DialogErrorMessage] suitable for displaying in a dialog UI.
 *
 * This function reads the current warning mode configuration and maps its state to a
 * user-facing title and message. If a custom message is defined in the warning mode config,
 * it is used; otherwise, a default message is shown. Dismissing the dialog clears the pending popup.
 */
internal fun WarningModeManager.toDialogState(): DialogErrorMessage {
    // Reads the current value once; later changes to popupText don't update this dialog.
    val popupText = this.warningConfig().value.popupText
    return DialogErrorMessage(
        title = StringValue.StringResource(R.string.warning_mode_popup_title),
        message = if (popupText.isEmpty()) {
            // Empty popup text falls back to the fixed resource message.
            StringValue.StringResource(R.string.warning_mode_default_popup)
        }
        else {
            StringValue.DynamicString(popupText)
        },
        action = { this.clearPopupFlag() }
    )
}
