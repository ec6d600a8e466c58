/*
 * Read-only table view with an int index, a string label and a nested Metadata table; absent
 * fields give 0 or null.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.Table

internal class NamedItem : Table() {

  companion object
  val details: Metadata? get() = getDetails(Metadata())
  val label: String? get() { val o = __offset(8); return if (o != 0) __string(o + bb_pos) else null }
  fun getDetails(obj: Metadata): Metadata? {
    val o = __offset(6); return if (o != 0) obj.assign(__indirect(o + bb_pos), bb) else null
  }
  val index: Int get() { val o = __offset(4); return if (o != 0) bb.getInt(o + bb_pos) else 0 }
}
