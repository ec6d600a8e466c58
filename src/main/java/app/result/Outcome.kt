package app.result

import error.display.StationManagerError

sealed interface Outcome {
    data class Success(val data: Any?) : Outcome
    data class Error(val error: StationManagerError) : Outcome
}

/**
 * An error skips transform and is rewrapped unchanged, so a failure short-circuits the chain.
 */
suspend fun Outcome.flatMap(transform: suspend (Any?) -> Outcome): Outcome {
    return when (this) {
        is Outcome.Success -> transform(data)
        is Outcome.Error -> Outcome.Error(error)
    }
}

fun Outcome.isFailure(): Boolean {
    return this is Outcome.Error
}

/**
 * Returns the receiver so calls chain.
 */
suspend fun Outcome.onFailureSuspend(action: suspend (StationManagerError) -> Unit): Outcome {
    if (this is Outcome.Error) action(error)
    return this
}

suspend fun Outcome.onSuccessSuspend(action: suspend (Any?) -> Unit): Outcome {
    if (this is Outcome.Success) action(data)
    return this
}

/** Turns a success into an error built by [transform] when [predicate] holds for its data. */
inline fun Outcome.transformIf(
    predicate: (Any?) -> Boolean,
    transform: (Any?) -> StationManagerError,
): Outcome {
    // Errors, and successes failing the predicate, are returned unchanged.
    return if (this is Outcome.Success && predicate(data)) {
        Outcome.Error(transform(data))
    } else {
        this
    }
}
