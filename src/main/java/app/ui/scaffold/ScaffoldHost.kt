package app.ui.scaffold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects one-off events while the host's lifecycle is at least STARTED and hands each to onEvent.
 * Collection restarts when events or key change.
 */
@Composable
fun <T> ScaffoldHost(events: Flow<T>, key: Any? = null, onEvent: (T) -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val handler = rememberUpdatedState(onEvent)
    LaunchedEffect(events, key, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            events.collect { handler.value(it) }
        }
    }
}

object ScaffoldHost {
    /** The same collection outside composition: from a lifecycle observer's owner. */
    fun <T> observe(owner: LifecycleOwner, events: Flow<T>, onEvent: suspend (T) -> Unit) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                events.collect { onEvent(it) }
            }
        }
    }
}
