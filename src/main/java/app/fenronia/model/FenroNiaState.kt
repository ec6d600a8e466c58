package app.fenronia.model

/** What the settings screen shows; dialog is the open confirmation, if any. */
data class FenroNiaState(
    val userName: String = "",
    val vaultName: String = "",
    val vaultDomain: String = "",
    val stationName: String = "",
    val versionName: String = "",
    val dialog: ConfirmDialogData? = null,
)

/** A confirmation dialog; onResult says what confirming it does. No cancelLabel, no cancel button. */
data class ConfirmDialogData(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val cancelLabel: String? = null,
    val onResult: DialogAction? = null,
)

enum class DialogAction {
    Error,
    Logout,
    SwitchStation,
}

sealed class SettingsEvent {
    data object Back : SettingsEvent()
    data object Refresh : SettingsEvent()
    data object SwitchStationClicked : SettingsEvent()
    data object SwitchStationConfirmed : SettingsEvent()
    data object LogoutClicked : SettingsEvent()
    data object LogoutConfirmed : SettingsEvent()
    data object DismissDialog : SettingsEvent()
}

/** Navigation events of the settings screen, handled by ComposeSettingsFragment. */
sealed class FenroNiaEvent {
    data object Back : FenroNiaEvent()
    data object Completed : FenroNiaEvent()
    data object StationSwitched : FenroNiaEvent()
    data object Logout : FenroNiaEvent()
}
