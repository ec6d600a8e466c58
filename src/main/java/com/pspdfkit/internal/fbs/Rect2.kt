/*
 * 16-byte float struct laid out as left, bottom, right and top at offsets 0, 4, 8 and 12;
 * createRect writes that layout into a builder and returns its offset.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

internal class Rect2 : Struct() {

  fun assign(i: Int, bb: ByteBuffer): Rect2 { init(i, bb); return this }
  fun init(i: Int, bb: ByteBuffer) { __reset(i, bb) }

  val left: Float get() = bb.getFloat(bb_pos)
  val bottom: Float get() = bb.getFloat(bb_pos + 4)
  val right: Float get() = bb.getFloat(bb_pos + 8)
  val top: Float get() = bb.getFloat(bb_pos + 12)

  companion object {
    fun createRect(builder: FlatBufferBuilder, left: Float, bottom: Float, right: Float, top: Float) = builder.run {
      prep(4, 16)
      // Written in reverse order because the builder fills from the end, so top, put first, lands
      // at byte 12.
      putFloat(top)
      putFloat(right)
      putFloat(bottom)
      putFloat(left)
      offset()
    }
  }
}
