/*
 * Pairs an optional array of station document file entries with an optional error.
 */
package app.cache

import com.velmeria.vault.station_manager.ims.Cache.File.StationDocumentFileEntry
import error.display.StationManagerError

class VaultFileCacheResult(
  val entries: Array<StationDocumentFileEntry>?,
  val error: StationManagerError?) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VaultFileCacheResult) return false

    if (entries != other.entries) return false
    if (error != other.error) return false

    return true
  }

  override fun hashCode(): Int {
    // contentHashCode hashes the array by its elements and gives 0 for a null array.
    var result = entries.contentHashCode()
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    // contentToString prints each element, or "null" for a null array.
    return "VaultFileCacheResult(entries=${entries.contentToString()}, error=$error)"
  }


}
