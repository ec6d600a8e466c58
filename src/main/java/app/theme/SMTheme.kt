/*
 * Applies VelmeriaTheme with the light palette, regardless of the system setting.
 */
package app.theme

import androidx.compose.runtime.Composable

@Composable
fun SMTheme(content: @Composable () -> Unit) {
    VelmeriaTheme(darkTheme = false, content = content)
}
