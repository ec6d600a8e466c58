/*
 * Wraps a single 4-byte float struct: value reads it at the view position, and createValue writes
 * one into a builder and returns its offset.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

internal class FloatValue : Struct() {

  val value: Float get() = bb.getFloat(bb_pos)

  fun assign(i: Int, bb: ByteBuffer): FloatValue { init(i, bb); return this }
  fun init(i: Int, bb: ByteBuffer) { __reset(i, bb) }

  companion object {
    fun createValue(builder: FlatBufferBuilder, value: Float) = builder.run {
      // Aligns to 4 bytes and reserves room for the float before it is written.
      prep(4, 4)
      putFloat(value)
      offset()
    }
  }
}
