/*
 * Turns a j_2 into a suspend call. If m() is true, the result is read at once; otherwise c() is
 * given a callback that resumes the coroutine.
 */
package task.await

import T.b_2
import T.e
import T.j_2
import Y5.a_2
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> j_2<T>.awaitTask(): T {
    // With a null token, no cancellation hook is registered.
    return this.awaitTaskImpl(null)
}

/**
 * Returns the task's result right away when it is already complete,
 * otherwise suspends until the task completes.
 */
private suspend fun <T> j_2<T>.awaitTaskImpl(cancellationToken: b_2?): T {
    if (m()) {
        val exception = j()
        if (exception != null) {
            throw exception
        }

        if (l()) {
            // On the JVM, this is the coroutine cancellation exception type, so callers see a
            // cancellation.
            throw CancellationException("Task $this was cancelled normally.")
        }

        return k()
    }
    return suspendCancellableCoroutine { cont ->
        this.c(a_2.a, e {
            val exception = it.j()
            if (exception == null) {
                if (it.l()) {
                    // Cancels the waiting coroutine instead of resuming it with a value.
                    cont.cancel()
                } else {
                    cont.resume(it.k())
                }
            } else {
                cont.resumeWithException(exception)
            }
        })
        cancellationToken?.let { ct -> cont.invokeOnCancellation { ct.a() } }
    }
}
