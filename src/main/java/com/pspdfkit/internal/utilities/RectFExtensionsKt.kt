package com.pspdfkit.internal.utilities

import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.internal.model.RectBounds

/** Flips the [RectF] vertically by flipping it's [RectF.top] and [RectF.bottom] */
internal fun RectF.flipVertically() {
  val oldTop = top
  top = bottom
  bottom = oldTop
}

/**
 * Midpoint on both axes: for left 0, top 10, right 4, bottom 2 this gives (2, 6).
 */
internal fun RectF.center(): PointF {
  return PointF((left + right) / 2f, (top + bottom) / 2f)
}

/** Sorts the [RectF], then flips it vertically so that [RectF.top] is not below [RectF.bottom]. */
internal fun RectF.normalize() {
  sort()

  // After sort() top is at most bottom, so this swaps whenever they differ, leaving top >= bottom.
  if (top < bottom) {
    flipVertically()
  }
}

internal fun RectF.toRectBounds(): RectBounds = RectBounds(left, top, right, bottom)
