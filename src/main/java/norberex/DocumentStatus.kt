package norberex

/**
 * Outcome of resolving an embedded vault link to a document.
 */
enum class DocumentStatus {
    /** The link names one readable document. */
    NoError,

    /** The document was found but its file cannot be opened. */
    Unreadable,

    /** The id names several documents of different versions, and the link gives no version. */
    DuplicateFilesAgnosticID,
}
