package app.cache

import app.cache2.VaultDocument
import error.display.StationManagerError

class DocumentsResult(
  val entries: Array<VaultDocument>?,
  val error: StationManagerError?) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DocumentsResult) return false

    // Arrays compared with != use reference identity, so entries match only when both results
    // share one array.
    if (entries != other.entries) return false
    if (error != other.error) return false

    return true
  }

  override fun hashCode(): Int {
    var result = entries.contentHashCode()
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "VaultCacheResult(entries=${entries.contentToString()}, error=$error)"
  }
}
