/*
 * Stores one Context for later lookup; getApplicationContext throws IllegalStateException until
 * setApplicationContext has been called.
 */
package com.pspdfkit.internal.utilities

import android.content.Context

internal object ApplicationContextHolder {
  private var applicationContext: Context? = null

  fun setApplicationContext(context: Context) {
    // The reference is held strongly, and each call replaces the previous one.
    applicationContext = context
  }

  fun getApplicationContext(): Context {
    return applicationContext
        ?: throw IllegalStateException(
            "The application context should not be null. Please call fun setApplicationContext(context: Context) first"
        )
  }
}
