package com.velmeria.vault.station_manager.utils

import android.app.Activity

/**
 * Names an activity instance for navigation log lines.
 */
object ActivityNames {
    fun describe(activity: Activity): String =
        activity.javaClass.simpleName + "@" + Integer.toHexString(System.identityHashCode(activity))
}
