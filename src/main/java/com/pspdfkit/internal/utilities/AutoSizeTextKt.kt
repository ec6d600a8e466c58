package com.pspdfkit.internal.utilities

import android.graphics.Paint
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max
import kotlin.math.min

/**
 * Must stay ascending, because the binary search assumes that a larger index means a larger text.
 */
internal val FONT_SIZES =
    floatArrayOf(
        1F,
        2F,
        3F,
        4F,
        6F,
        8F,
        9F,
        10F,
        12F,
        14F,
        16F,
        18F,
        20F,
        25F,
        30F,
        35F,
        40F,
        45F,
        50F,
        55F,
        60F,
        70F,
        80F,
        90F,
        100F,
        110F,
        120F,
        130F,
        144F)

/**
 * Calculate the best-fitting text size that fits into a rectangle of [maxWidth]x[maxHeight] space
 * with the given text node [paint] and [text].
 *
 * @param text The text to render.
 * @param paint The current [TextPaint] to optimize for.
 * @param maxWidth The maximum width of the text box.
 * @param maxHeight The maximum height of the text box.
 * @param isMultiLine Whether the text is a multi-line text. This allows us to perform better text
 *   measurements.
 * @param isSizeToFit Whether the text mode is [AnnotationTextMode.SIZE_TO_FIT] or not, changing the
 *   behavior of this method. When `true`, we fit the largest font size that answers the
 *   [maxWidth]/[maxHeight] constraints, when `false` the result is at least the font size at
 *   index 3.
 * @return The best fitting text size, or zero when [maxWidth] or [maxHeight] is not positive.
 */
internal fun fitTextSize(
    text: String,
    paint: Paint,
    maxWidth: Float,
    maxHeight: Float,
    isMultiLine: Boolean,
    isSizeToFit: Boolean
): Float {
  return fitTextSizeWithOptions(
      text = text,
      paint = paint,
      maxWidth = maxWidth,
      maxHeight = maxHeight,
      isMultiLine = isMultiLine,
      isSizeToFit = isSizeToFit)
}

internal fun fitTextSizeWithOptions(
    text: String,
    paint: Paint,
    maxWidth: Float,
    maxHeight: Float,
    isMultiLine: Boolean,
    isSizeToFit: Boolean,
    useSmallerFontsForMultiline: Boolean = true,
    fontSizes: FloatArray = FONT_SIZES
): Float {
  // A box that isn't positive fits nothing, so zero is returned without measuring.
  if (maxWidth <= 0 || maxHeight <= 0) {
    return 0F
  }

  var low = 0
  var high: Int
  val numFontSize: Int
  var targetHeight: Int

  // This default table has 29 entries, so 29 / 4 = 7 candidates (1 to 9), starting at index 3
  // (4F). The single-line search starts at index 14 (30F). If the table has fewer than 4 entries,
  // high is -1 and the loop never runs.
  if (isMultiLine && useSmallerFontsForMultiline) {
    // Try smaller font sizes for any multi-line labels.
    numFontSize = fontSizes.size / 4
    high = numFontSize - 1
    targetHeight = numFontSize / 2
  } else {
    high = fontSizes.size - 1
    numFontSize = fontSizes.size
    targetHeight = numFontSize / 2
  }

  // Try out the most suitable font sizes (binary search).
  var bestSizeSoFar = 0

  // We make a copy of the paint object, so the text size of the original paint object
  // stays untouched.
  val paintCopy = TextPaint(paint)
  var textHeight: Int
  var textWidth: Float
  // Each pass builds at least one layout and halves the range, so about five passes measure the
  // default table.
  while (low <= high) {
    val currentFontSize = fontSizes[targetHeight]
    paintCopy.textSize = currentFontSize

    // Calculate the text height for the target text size.
    val staticLayout = createStaticLayout(text, paintCopy, maxWidth)

    // Retrieve the maximum width of the text. For multi-line text, we use the width of all
    // lines and select the maximum width.
    textWidth =
        if (isMultiLine) {
          // The width of the text is defined by its longest line.
          min(
              maxWidth,
              (0 until staticLayout.lineCount).map { staticLayout.getLineWidth(it) }.maxOrNull()!!)
        } else {
          Layout.getDesiredWidth(text, paintCopy)
        }

    // Get the height of the text.
    val boringLayout = BoringLayout.isBoring(text, paintCopy)
    // isBoring returns null when the text can't be shown as a single plain line, so the static
    // layout's height is used instead.
    textHeight =
        if (isMultiLine || boringLayout == null) {
          staticLayout.height
        } else {
          // Always use single line layout if the text is a non-multiline text.
          BoringLayout(
                  text,
                  paintCopy,
                  maxWidth.toInt(),
                  Layout.Alignment.ALIGN_NORMAL,
                  1F,
                  1F,
                  boringLayout,
                  false)
              .height
        }

    // Too wide or too tall discards this index and everything above it.
    if (textWidth > maxWidth || textHeight > maxHeight) {
      // Didn't work (too big).
      high = targetHeight - 1
      // Try with smaller font size.
      targetHeight = (low + high) / 2
    } else {
      // It worked, so remember this size.
      bestSizeSoFar = targetHeight
      // But try with bigger font size.
      low = targetHeight + 1
      targetHeight = (low + high) / 2
    }
  }

  // If nothing fits, bestSizeSoFar stays 0, so the smallest size is returned even though it
  // overflows.
  return if (isSizeToFit) {
    fontSizes[bestSizeSoFar]
  } else {
    // Use at least the font size at index 3.
    fontSizes[max(bestSizeSoFar, 3)]
  }
}

/** Creates a new [StaticLayout] for [text] with the given paint and width. */
private fun createStaticLayout(text: String, textPaint: Paint, maxWidth: Float): StaticLayout {
  // The width is truncated to whole pixels, so 99.9 lays out at 99.
  val builder =
      StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(textPaint), maxWidth.toInt())
  return builder.build()
}
