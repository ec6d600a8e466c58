/*
 * Holds one process-wide localization listener and creates a DefaultLocalizationListener on the
 * first read if none was set.
 */
package com.pspdfkit.internal.utilities

import com.pspdfkit.listeners.DefaultLocalizationListener
import com.pspdfkit.listeners.LocalizationListener

/** Static provider of [LocalizationListener]. */
object LocalizationListenerProvider {

  private var listener: LocalizationListener? = null

  var localizationListener: LocalizationListener
    set(localizationListener) {
      listener = localizationListener
    }
    @Synchronized
    get() {
      // The null check and the creation both run under the getter's lock, so concurrent first
      // reads create only one default.
      if (listener == null) {
        listener = DefaultLocalizationListener()
      }
      return listener!!
    }
}
