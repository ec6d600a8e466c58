/*
 * Five outcomes a sync can be reduced to, two of them logouts.
 */
package app.station.state

enum class ParsedSyncResponse {
    NO_UPDATES,
    SYNC_IN_PROGRESS,
    SYNC_FAILED,
    LOGOUT,
    LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD
}
