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

    // The value stored under the cache's error-message key.
    val code: String?
        get() = errorMessage

    fun getMessage(): String? = errorMessage
}
