/*
 * Carries whether category queries are allowed, plus an optional error from the request.
 */
package app.station.state

import error.display.StationManagerError

data class CategoryPermissionsNetworkResponse(val canQuery: Boolean, val error: StationManagerError?)
