/*
 * Pairs an optional array of supporting documents with an optional error. The error is private to
 * the class, so it is seen only through equality, hashing and the string form.
 */
package app.cache

import error.display.StationManagerError

class VaultSupportingDocumentResult(val supportingDocuments: Array<SupportingDocument>?,
                                    private val error: StationManagerError?)
{
  override fun equals(other: Any?): Boolean
  {
    if (this === other) return true
    if (other !is VaultSupportingDocumentResult) return false

    if (supportingDocuments != other.supportingDocuments) return false
    if (error != other.error) return false

    return true
  }

  override fun hashCode(): Int
  {
    // A null array and a null error each contribute 0 to the hash.
    var result = supportingDocuments.contentHashCode()
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String
  {
    return "VaultSupportingDocumentResult(supporingDocuments=${supportingDocuments.contentToString()}, error=$error)"
  }
}
