package app.warningmode

/**
 * Actions of the warning-mode popup: show it again, or dismiss it.
 */
sealed interface WarningModeUiAction {
    data object ShowPopup : WarningModeUiAction
    data object Dismiss : WarningModeUiAction
}
