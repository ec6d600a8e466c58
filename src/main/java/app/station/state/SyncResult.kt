/*
 * Pairs a parsed sync response with the sync's errors; that list may be null.
 */
package app.station.state

import error.display.StationManagerError

data class SyncResult(
    val response: ParsedSyncResponse,
    val errors: List<StationManagerError>?
)
