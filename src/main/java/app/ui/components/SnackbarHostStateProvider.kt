package app.ui.components

import app.common.StringValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * App-wide queue of snackbar messages: view models post, the hosting screen collects `current`
 * through ScaffoldHost and shows each one.
 */
object SnackbarHostStateProvider {
    private val events = Channel<SnackbarEvent>(Channel.BUFFERED)

    val current: Flow<SnackbarEvent> = events.receiveAsFlow()

    suspend fun showSnackbar(message: StringValue, action: SnackbarAction? = null) {
        events.send(SnackbarEvent(message, action))
    }
}
