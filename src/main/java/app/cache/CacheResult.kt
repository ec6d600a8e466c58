/*
 * Pairs an array of cache entries with an optional VaultError.
 */
package app.cache

import entries.CacheEntry
import app.response.VaultError

data class CacheResult(val entries: Array<CacheEntry>, val error: VaultError?)
