package app.cache

import app.cache2.VaultDocument
import error.display.StationManagerError

class DocumentsResult(
  val entries: Array<VaultDocument>?,
  val error: StationManagerError?) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DocumentsResult) return false

    // Arrays are compared by content, so entries match when both results hold the same
    // documents in the same order.
    if (!entries.contentEquals(other.entries)) return false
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
