/*
 * Pairs a list of vault fields with an optional error, as a value whose equality and hash follow
 * the list's elements and the error.
 */
package app.cache

import app.response.VaultError

class VaultFieldsResult(
  val fields: ArrayList<VaultField>,
  val error: VaultError?) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VaultFieldsResult) return false

    if (fields != other.fields) return false
    if (error != other.error) return false

    return true
  }

  override fun hashCode(): Int {
    var result = fields.hashCode()
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "VaultFieldsResult(fields=$fields, error=$error)"
  }
}
