/*
 * Delegates locking to a held Lock (a new ReentrantLock by default) and exposes it to subclasses.
 */
package app.lock

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class LockWrapper(private val lock: Lock = ReentrantLock()) : Lockable {
    override fun unlock() = lock.unlock()
    override fun lock() = lock.lock()

    protected fun getLock() = lock
}
