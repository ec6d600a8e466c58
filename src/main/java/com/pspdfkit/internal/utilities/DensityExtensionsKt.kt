/*
 * Converts between dp, sp and pixel values using a Compose Density.
 */
package com.pspdfkit.internal.utilities

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Converts this dp value to pixels. */
internal inline fun Float.toPx(density: Density): Float {
  return with(density) { Dp(this@toPx).toPx() }
}

/**
 * Treats the receiver as pixels and returns plain dp, e.g. 3 px at density 1.5 gives 2.
 */
internal inline fun Int.toDp(density: Density): Float {
  return with(density) { toDp().value }
}

internal inline fun Float.toDp(density: Density): Float {
  return with(density) { toDp().value }
}

/**
 * The receiver is pixels, scaled down by both density and font scale.
 */
internal inline fun Float.toSp(density: Density): TextUnit {
  return with(density) { toSp() }
}
