package app.station.state

/**
 * Splits station documents into a valid list and a failed list.
 */
data class ValidAndFailedDocLists(
    val validDocList: ArrayList<StationDocument>,
    val failedDocList: ArrayList<StationDocument>
)
