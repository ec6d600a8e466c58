package app.sync.local

import error.display.StationManagerError

/**
 * Filters the list of [ErrorEntity] into the list of
 * [StationManagerError] instances they hold.
 */
fun List<ErrorEntity>.toDisplayableErrors(): List<StationManagerError> {
    // toStationManagerError runs twice per entry. The !! relies on both calls agreeing.
    val entries = this.filter { it.toStationManagerError() != null }
    return entries.map { it.toStationManagerError()!! }
}
