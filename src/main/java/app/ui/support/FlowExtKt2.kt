/*
 * Exposes a mutable state flow as a read-only state flow that is shared in a scope and seeded with
 * its current value.
 */
package app.ui.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * By default, sharing stays active for 5000 ms after the last subscriber leaves.
 */
fun <T> MutableStateFlow<T>.stateIn(
    scope: CoroutineScope,
    started: SharingStarted = SharingStarted.WhileSubscribed(5000),
): StateFlow<T> = asStateFlow().stateIn(scope, started, value)
