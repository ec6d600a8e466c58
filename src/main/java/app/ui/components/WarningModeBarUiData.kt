/*
 * Holds UI state for the warning banner, which is hidden with empty text by default.
 */
package app.ui.components

data class WarningModeBarUiData(
    val showWarningModeBar: Boolean = false,
    val bannerText: String = ""
)
