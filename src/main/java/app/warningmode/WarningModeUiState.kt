/*
 * Holds whether the warning banner is visible and its text.
 */
package app.warningmode

data class WarningModeUiState(
    val isShowingBanner: Boolean = false,
    val bannerText: String = ""
)
