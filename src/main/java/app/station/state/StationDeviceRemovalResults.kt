package app.station.state

/**
 * Holds the network result of each device removal in one list.
 */
data class StationDeviceRemovalResults(
    val networkResults: ArrayList<DeviceRemovalNetworkResult>
)
