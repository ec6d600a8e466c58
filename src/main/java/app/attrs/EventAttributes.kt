package app.attrs

/**
 * How a viewer was reached (passed as NAV_FROM): from a link inside a document, from a deep link, or
 * otherwise.
 */
enum class EventAttributes {
    UNSPECIFIED,
    EMBEDDED_LINK,
    DEEP_LINK
}
