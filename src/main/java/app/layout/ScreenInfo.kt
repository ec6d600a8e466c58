package app.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * The size of the screen in dp, as the current configuration reports it.
 */
@Composable
fun rememberScreenInfo(): DpSize {
    val configuration = LocalConfiguration.current
    return remember(configuration.screenWidthDp, configuration.screenHeightDp) {
        DpSize(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp)
    }
}
