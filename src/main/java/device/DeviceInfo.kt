package device

import android.os.Build

/**
 * What the station_device__v record reports about the device it runs on.
 */
data class DeviceInfo(
    val osVersion: String = Build.VERSION.RELEASE ?: ""
)
