/*
 * Shows a view, or hides it and removes it from layout with GONE.
 */
package com.pspdfkit.internal.utilities

import android.view.View

internal inline fun View.setVisible(isVisible: Boolean) {
  visibility = if (isVisible) View.VISIBLE else View.GONE
}
