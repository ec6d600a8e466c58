package app.search2

import androidx.compose.runtime.Composable

/**
 * The icons of the title bar buttons, drawn by the lambdas of [TitleBarButtonRowLambdas].
 */
internal object CloseIcons {
    fun info(): @Composable () -> Unit = TitleBarButtonRowLambdas.titleBarIcon4

    fun multiTab(): @Composable () -> Unit = TitleBarButtonRowLambdas.titleBarIcon2

    fun recents(): @Composable () -> Unit = TitleBarButtonRowLambdas.titleBarIcon1

    fun search(): @Composable () -> Unit = TitleBarButtonRowLambdas.titleBarIcon3
}
