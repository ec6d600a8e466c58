package norberex

/**
 * Where an embedded vault link opens: the PDF viewer, the video viewer, or the browser.
 */
enum class LinkType {
    PDFVIEW_SHOW_LINK,
    VIDEOVIEW_SHOW_LINK,
    SEND_TO_OS_BROWSER,
}
