/*
 * Fixed 32-byte struct of four corner points, each stored as x then y: top-left at bytes 0–7,
 * top-right at 8–15, bottom-left at 16–23 and bottom-right at 24–31. The getters read at those
 * offsets, and createQuadPoints writes the same layout.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

internal class QuadPoints : Struct() {

  fun assign(i: Int, bb: ByteBuffer): QuadPoints { init(i, bb); return this }
  fun init(i: Int, bb: ByteBuffer) { __reset(i, bb) }

  val bottomLeftY: Float get() = bb.getFloat(bb_pos + 20)
  val bottomRightX: Float get() = bb.getFloat(bb_pos + 24)
  val bottomLeftX: Float get() = bb.getFloat(bb_pos + 16)
  val bottomRightY: Float get() = bb.getFloat(bb_pos + 28)
  val topLeftX: Float get() = bb.getFloat(bb_pos)
  val topLeftY: Float get() = bb.getFloat(bb_pos + 4)
  val topRightX: Float get() = bb.getFloat(bb_pos + 8)
  val topRightY: Float get() = bb.getFloat(bb_pos + 12)

  companion object {
    fun createQuadPoints(builder: FlatBufferBuilder, topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float, bottomRightX: Float, bottomRightY: Float) = builder.run {
      prep(4, 32)
      // Fields are put in reverse because the builder writes back to front, so bottomRightY, put
      // first, ends at byte 28, and topLeftX, put last, ends at byte 0.
      putFloat(bottomRightY)
      putFloat(bottomRightX)
      putFloat(bottomLeftY)
      putFloat(bottomLeftX)
      putFloat(topRightY)
      putFloat(topRightX)
      putFloat(topLeftY)
      putFloat(topLeftX)
      offset()
    }
  }
}
