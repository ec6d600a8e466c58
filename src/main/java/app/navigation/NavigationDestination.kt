package app.navigation

/**
 * Screen that a resolved link opens.
 */
enum class NavigationDestination {
    /** The station's document list. */
    Doclist,

    /** The PDF viewer. */
    PDFViewer,

    /** The video viewer. */
    VideoViewer,
}
