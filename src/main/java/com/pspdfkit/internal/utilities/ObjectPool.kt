/*
 * Recycles objects up to itemLimit. acquire pops a pooled object or asks the creator, which may
 * return null. release refills the pool and then trims it.
 */
package com.pspdfkit.internal.utilities

import java.util.ArrayDeque

internal class ObjectPool<T>(private val creator: Creator<T>, private val itemLimit: Int) {

  fun interface Creator<T> {
    fun create(): T?
  }

  private val pool: ArrayDeque<T> = ArrayDeque()

  fun acquire(): T? {
    return if (pool.isEmpty()) creator.create() else pool.pop()
  }

  fun release(pooledObjects: Collection<T>) {
    pool.addAll(pooledObjects)
    trim()
  }

  private fun trim() {
    // Objects are added at the tail and removed from the head, so trimming drops the oldest pooled
    // objects first.
    while (pool.size > itemLimit) {
      pool.pop()
    }
  }
}
