/*
 * Sync status for the library screen, defaulting to an empty message, a no-updates result, no sync
 * running and a no-op callback.
 */
package app.documents3

import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult

data class SyncInfoUIData (
    val syncStatusMessage: String = "",
    val syncResult: SyncResult = SyncResult(ParsedSyncResponse.NO_UPDATES, null),
    val syncInProgress: Boolean = false,
    val showSyncErrorDialog: (Boolean) -> Unit = {},
)
