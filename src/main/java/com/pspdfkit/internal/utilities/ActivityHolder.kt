/*
 * Keeps the last Activity handed to setActivity only weakly, so this holder never keeps it alive
 * by itself.
 */
package com.pspdfkit.internal.utilities

import android.app.Activity
import java.lang.ref.WeakReference

internal object ActivityHolder {
  private var activityRef: WeakReference<Activity>? = null

  fun setActivity(activity: Activity?) {
    activityRef = WeakReference<Activity>(activity)
  }

  fun getActivity(): Activity? {
    return activityRef?.get()
  }
}
