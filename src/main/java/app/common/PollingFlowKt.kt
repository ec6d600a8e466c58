/*
 * Builds a cold flow that waits intervalMillis and then emits Unit, either count times or forever,
 * so the first emission arrives only after one full interval.
 */
package app.common

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun emitEvery(
    intervalMillis: Long = 60_000L,
    count: Int? = null
): Flow<Unit> {
    return flow {
        if (count != null) {
            // A count of zero or less emits nothing and completes immediately.
            repeat(count) {
                delay(intervalMillis)
                emit(Unit)
            }
        } else {
            while (true) {
                delay(intervalMillis)
                emit(Unit)
            }
        }
    }
}
