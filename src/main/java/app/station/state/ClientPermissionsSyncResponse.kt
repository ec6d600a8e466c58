/*
 * Reports whether the station manager may run, with an optional error.
 */
package app.station.state

import error.display.StationManagerError

data class ClientPermissionsSyncResponse(
    val canRunStationManager: Boolean, val error: StationManagerError?)
