/*
 * Creates one Storage per holder at construction and keeps the given resolvers untyped.
 */
package app.resolvers

import app.lock.Storage
import app.lock.StorageManager

class SamResolverHolder(
  storageManager: StorageManager,
  private val samWithReceiverResolvers: Iterable<*>,
) : SamWithReceiverResolverContributor {
  private val storage: Storage = storageManager.createStorage()
}
