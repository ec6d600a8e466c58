/*
 * Turns a vault document into a DocumentKey only when its id and both version numbers are present;
 * the checksum may be missing.
 */
package app.cache

import app.cache2.VaultDocument

fun VaultDocument.toVaultInfo(): DocumentKey? {
  // Local copies let the null checks below smart-cast these values to non-null.
  val vaultDocumentId = vaultDocumentId
  val majorVersion = majorVersion
  val minorVersion = minorVersion
  val md5Checksum = md5Checksum

  return if (vaultDocumentId != null && majorVersion != null && minorVersion != null)
  {
    DocumentKey(vaultDocumentId, majorVersion, minorVersion, md5Checksum)
  }
  else
  {
    null
  }
}
