package com.pspdfkit.internal.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.FloatRange

/**
 * Util method that renders a string text into a bitmap.
 *
 * @param text the string of text to be drawn to a bitmap.
 * @param textSize font size in pixels
 * @param textColor color
 * @param font font typeface
 * @param textAlpha alpha for fading
 * @return the new bitmap with the text drawn into it.
 */
internal fun renderTextToBitmap(
    text: String,
    textSize: Float,
    textColor: Int,
    font: Typeface,
    @FloatRange(from = 0.0, to = 1.0) textAlpha: Float
): Bitmap {
  // Any value outside [0, 1], and NaN too, throws IllegalArgumentException.
  require((textAlpha in 0.0..1.0)) {
    "TextToBitmapUtils: Text alpha must be between 0 and 1."
  }
  val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  paint.textSize = textSize
  paint.color = textColor
  paint.typeface = font
  // Alpha 0.5 gives 127 because the cast truncates.
  paint.alpha = (textAlpha * 255).toInt()
  // Here we calculate the baseline for drawing a text. The bitmap is as wide as the measured text
  // and as tall as the ascent plus the descent of the font.
  val baselineStart = -paint.ascent()
  // Adding 0.5 rounds each size to the nearest pixel: 10.4 gives 10 and 10.5 gives 11.
  val bitmap =
      Bitmap.createBitmap(
          (paint.measureText(text) + 0.5f).toInt(),
          (baselineStart + paint.descent() + 0.5f).toInt(),
          Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  canvas.drawText(text, 0F, baselineStart, paint)

  return bitmap
}
