package app.station.state

/**
 * Download status of a station document. The error message of the last parse is kept on the
 * constant (see DocumentSyncState.parseStatus).
 */
enum class DocumentStatus {
    SUCCESS,
    INPROGRESS,
    FAILED,
    REMOVED;

    var errorMessage: String? = null

    fun getMessage(): String? = errorMessage
}
