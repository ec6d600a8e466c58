package app.station.sync

import error.display.StationManagerError
import org.json.JSONArray

/**
 * Station document response.
 */
data class DocumentsResponse(
    val documents: JSONArray?,
    val error: StationManagerError?
)
