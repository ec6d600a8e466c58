/*
 * Pairs an optional station device with an optional error from the same request.
 */
package app.station.state

import com.velmeria.vault.station_manager.objects.StationDevice
import error.display.StationManagerError

data class StationDeviceResult(
    val stationDevice: StationDevice?,
    val error: StationManagerError?
)
