package com.pspdfkit.internal.utilities

import android.widget.TextView

/**
 * Set truncated text
 * @param text the text need to be truncated
 */
internal fun TextView.setTruncatedText(text: String?) {
  // Null text throws. Text over 20 characters keeps its first 17 and adds "...", making exactly
  // 20.
  text!!
      .takeIf { it.length > NUM_MAX_STRING_LENGTH }
      ?.let { text.substring(0, NUM_MAX_STRING_LENGTH - 3) + "..." }
      ?.let { this.text = it }
      ?: run { this.text = text }
}

/** Text max string length, should truncate text longer than 20 charaters */
private const val NUM_MAX_STRING_LENGTH = 20
