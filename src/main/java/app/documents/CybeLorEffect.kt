/*
 * Declares the effect values a screen can receive: going back, closing the recents popup, alerts,
 * scrolling to a tab index and dismissing all snackbars.
 */
package app.documents

interface CybeLorEffect {
    data object NavBack: CybeLorEffect

    data object CloseRecentsPopup : CybeLorEffect
    data object IndexingInProgressAlert : CybeLorEffect
    data class MaximumTabsAlert(val onMainScreen: Boolean) : CybeLorEffect
    data class DocumentNoLongerAvailable(val isVideo: Boolean) : CybeLorEffect
    data class DocumentsNoLongerAvailable(val removedDocs: String) : CybeLorEffect
    data class ScrollToTab(val index: Int) : CybeLorEffect
    data object DismissAllSnackbars : CybeLorEffect

}
