/*
 * Carries enabled and app-store flags plus an optional permissions error.
 */
package app.station.state

import error.display.StationManagerError

data class ClientPermissionsResponse(
    val isEnabled: Boolean, val isAppStoreEnabled: Boolean, val error: StationManagerError?)
