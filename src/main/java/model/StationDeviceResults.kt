package model

import app.station.state.StationDeviceResult

/**
 * The station_device__v records found for one query, one result (record or error) per row.
 */
data class StationDeviceResults(
    val results: ArrayList<StationDeviceResult>
)
