/*
 * Acquires the wrapped lock through repeated 50 ms timed attempts and runs the cancellation check
 * after each miss, so a check that throws ends the wait.
 */
package app.lock

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CancellableLock(
    lock: Lock,
    private val checkCancelled: Runnable,
    private val interruptedExceptionHandler: (Throwable) -> Unit
) : LockWrapper(lock) {

    constructor(checkCancelled: Runnable,
                interruptedExceptionHandler: (Throwable) -> Unit
    ) : this(ReentrantLock(), checkCancelled, interruptedExceptionHandler)

    // Polls the lock so that cancellation is checked while waiting.
    override fun lock() {
        try {
            while (!getLock().tryLock(50, TimeUnit.MILLISECONDS)) {
                checkCancelled.run()
            }
        } catch (e: InterruptedException) {
            // The interruption goes to the handler, and lock() then returns without holding the
            // lock.
            interruptedExceptionHandler(e)
        }
    }
}
