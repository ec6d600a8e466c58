/*
 * Represents the result of an operation as either a data value or an error. Suspend-aware helpers
 * chain a result, run side effects on it or turn a success into a failure.
 */
package app.result

sealed interface Outcome<out T, out E> {
    data class Success<out T>(val data: T) : Outcome<T, Nothing>
    data class Failure<out E>(val error: E) : Outcome<Nothing, E>
}

/**
 * A failure is rebuilt rather than returned as is, because its success type changes from T to R;
 * transform is never called for a failure.
 */
suspend fun <T, R, E> Outcome<T, E>.flatMap(transform: suspend (T) -> Outcome<R, E>): Outcome<R, E> {
    return when (this) {
        is Outcome.Success -> transform(data)
        is Outcome.Failure -> Outcome.Failure(error)
    }
}

fun <T, E> Outcome<T, E>.isFailure(): Boolean {
    return this is Outcome.Failure
}

/**
 * This and onSuccessSuspend run the action only for their own case and return the same instance,
 * so calls can be chained.
 */
suspend fun <T, E> Outcome<T, E>.onFailureSuspend(action: suspend (E) -> Unit): Outcome<T, E> {
    if (this is Outcome.Failure) action(error)
    return this
}

suspend fun <T, E> Outcome<T, E>.onSuccessSuspend(action: suspend (T) -> Unit): Outcome<T, E> {
    if (this is Outcome.Success) action(data)
    return this
}

/** Turns a success into an error built by [transform] when [predicate] holds for its data. */
inline fun <T, E> Outcome<T, E>.transformIf(
    predicate: (T) -> Boolean,
    transform: (T) -> E,
): Outcome<T, E> {
    return if (this is Outcome.Success && predicate(data)) {
        Outcome.Failure(transform(data))
    } else {
        this
    }
}
