package app.documents

/** A tab of the viewer was clicked. */
data class TabSelected(val index: Int) : ViewerEvent

/** The close icon of a tab was clicked. */
data class TabClosed(val index: Int) : ViewerEvent

/** The text of the in-document search field changed. */
data class SearchQueryChanged(val text: String) : ViewerEvent

/** The recents popup was opened. */
data object OpenRecentsFlyout : ViewerEvent

/** A document of the recents popup was clicked. */
data class RecentDocumentClicked(val documentId: String) : ViewerEvent
