package app.version

/**
 * Highlight state of a document version: NEW and UPDATED are shown on the row, NONE shows nothing.
 */
enum class ChangeType {
    NONE,
    NEW,
    UPDATED
}
