/*
 * Reads an annotation record straight out of a FlatBuffers buffer. getRootAsAnnotation finds the
 * root table, and each getter looks up its field through the vtable, returning false, 0 or null
 * when the field is absent. Nested tables and structs are returned by pointing a reusable view
 * object at the same buffer.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.Table
import java.nio.ByteBuffer

internal class Annotation2 : Table() {

  fun getItem(j: Int): Annotation2? = getItem(Annotation2(), j)
  fun getItem(obj: Annotation2, j: Int): Annotation2? {
    // Vector elements are 4-byte offsets to tables, so item j sits at the vector start plus j*4.
    // For example, j = 2 reads the offset at start+8 and follows it to the table.
    val o = __offset(8); return if (o != 0) obj.assign(__indirect(__vector(o) + j * 4), bb) else null
  }
  val pageIndexLength: Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
  val isHidden: Boolean get() { val o = __offset(14); return if (o != 0) 0.toByte() != bb.get(o + bb_pos) else false }
  val isVisible: Boolean get() { val o = __offset(18); return if (o != 0) 0.toByte() != bb.get(o + bb_pos) else false }
  val isLocked: Boolean get() { val o = __offset(12); return if (o != 0) 0.toByte() != bb.get(o + bb_pos) else false }
  val position: FbColor? get() = getPosition(FbColor())
  fun getPosition(obj: FbColor): FbColor? {
    // Struct fields are stored inline, so the view is pointed at the field position directly, with
    // no __indirect as in getBounds.
    val o = __offset(10); return if (o != 0) obj.assign(o + bb_pos, bb) else null
  }
  val name: String? get() { val o = __offset(6); return if (o != 0) __string(o + bb_pos) else null }
  val bounds: com.pspdfkit.internal.fbs.Bounds? get() = getBounds(com.pspdfkit.internal.fbs.Bounds())
  fun getBounds(obj: com.pspdfkit.internal.fbs.Bounds): com.pspdfkit.internal.fbs.Bounds? {
    val o = __offset(16); return if (o != 0) obj.assign(__indirect(o + bb_pos), bb) else null
  }

  fun assign(i: Int, bb: ByteBuffer): Annotation2 { init(i, bb); return this }
  fun init(i: Int, bb: ByteBuffer) { __reset(i, bb) }

  companion object {
    fun getRootAsAnnotation(bb: ByteBuffer): Annotation2 = getRootAsAnnotation(bb, Annotation2())
    fun getRootAsAnnotation(bb: ByteBuffer, obj: Annotation2): Annotation2 {
      // FlatBuffers data is little-endian. The int at the buffer position is the root table's
      // offset relative to that position, so adding the position gives its absolute index.
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN); return obj.assign(bb.getInt(bb.position()) + bb.position(), bb)
    }
  }
}
