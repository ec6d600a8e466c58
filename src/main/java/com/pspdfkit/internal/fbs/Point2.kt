/*
 * Two-float struct with x at byte 0 and y at byte 4; createPoint writes that layout into a builder
 * and returns its offset.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

internal class Point2 : Struct() {

  fun assign(i: Int, bb: ByteBuffer): Point2 { init(i, bb); return this }
  fun init(i: Int, bb: ByteBuffer) { __reset(i, bb) }

  val y: Float get() = bb.getFloat(bb_pos + 4)
  val x: Float get() = bb.getFloat(bb_pos)

  companion object {
    fun createPoint(builder: FlatBufferBuilder, x: Float, y: Float) = builder.run {
      prep(4, 8)
      // The builder fills from the end, so y is put first to land at byte 4, and x is put last to
      // land at byte 0.
      putFloat(y)
      putFloat(x)
      offset()
    }
  }
}
