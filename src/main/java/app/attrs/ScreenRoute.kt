package app.attrs

/**
 * Screens named in the PREV_SCREEN argument.
 */
enum class ScreenRoute(val route: String) {
    SETTINGS("settings")
}
