/*
 * Maps each vertical text alignment to the Android Gravity flag that places content vertically;
 * CENTER centers only vertically.
 */
package com.pspdfkit.internal.utilities

import android.view.Gravity
import com.pspdfkit.annotations.VerticalTextAlignment

internal fun VerticalTextAlignment.toGravity(): Int {
  return when (this) {
    VerticalTextAlignment.TOP -> Gravity.TOP
    VerticalTextAlignment.CENTER -> Gravity.CENTER_VERTICAL
    VerticalTextAlignment.BOTTOM -> Gravity.BOTTOM
  }
}
