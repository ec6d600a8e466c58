package com.pspdfkit.internal.utilities.threading

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * A 'named' read/write lock that can be discovered by its identifier (lockId).
 */
internal class NamedReadWriteLock(val id: String, private val lockStore: LockStore) : ReentrantReadWriteLock() {

    /**
     * Returns this, so locking can be chained after LockStore.getLock.
     */
    fun lockRead(): NamedReadWriteLock {
        readLock().lock()
        return this
    }

    fun lockWrite(): NamedReadWriteLock {
        writeLock().lock()
        return this
    }

    fun unlockRead() = readLock().unlock()
    fun unlockWrite() = writeLock().unlock()

    /**
     * Runs when the lock is garbage collected and drops its entry from the store.
     */
    protected fun finalize() {
        lockStore.release(this)
    }
}
