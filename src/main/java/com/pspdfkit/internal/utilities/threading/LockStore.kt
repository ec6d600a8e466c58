package com.pspdfkit.internal.utilities.threading

import java.lang.ref.WeakReference

/**
 * LockStore, that keeps locks for given ids and auto-releases them, when not used (so that we don't leak anything).
 *
 * Normally usage will be like this:
 *
 * ```
 * val lock = lockStore.getLock(lockId)
 * try { lock.lockWrite() / lockRead; ...} finally { lock.unlockWrite() / unlockRead  }
 * ```
 */
internal class LockStore {

    /**
     * Weak values let unused locks be collected. Callers must keep their reference while holding a
     * lock, or getLock may hand out a different lock for the same id.
     */
    private val locks = hashMapOf<String, WeakReference<NamedReadWriteLock>>()

    fun getLock(lockId: String): NamedReadWriteLock {
        synchronized(locks) {
            val lockRef = locks[lockId]
            // A cleared reference counts as absent and is replaced by a new lock.
            return (lockRef?.get()) ?: run {
                val lock = NamedReadWriteLock(lockId, this)
                locks[lockId] = WeakReference(lock)
                return lock
            }
        }
    }

    fun release(lock: NamedReadWriteLock) {
        synchronized(locks) {
            val current = locks[lock.id]?.get()
            if (current == null || current === lock) {
                locks.remove(lock.id)
            }
        }
    }
}
