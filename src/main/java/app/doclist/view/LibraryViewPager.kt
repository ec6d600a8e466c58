/*
 * Shows the library as a horizontally swiped pager: page 0 lists every document and page 1 the
 * recent ones, both drawn with DocumentList. Taps on either page become LibraryAction events sent
 * to the one onAction callback, so the caller handles selection, error-icon and info-icon clicks
 * in one place.
 */
package app.doclist.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.documents3.LibraryAction
import app.document.DocumentUiData
import app.search.SearchUIData

@Composable
internal fun LibraryViewPager(allDocuments: List<DocumentUiData>, recentDocuments: List<DocumentUiData>, pagerState: PagerState, onAction: (LibraryAction) -> Unit, modifier: Modifier = Modifier){

    // The page count comes from pagerState, and any page index other than 0 or 1 falls through the
    // when and draws nothing.
    HorizontalPager(state = pagerState,modifier = modifier.fillMaxSize(),  ) { page ->
        when (page) {
            // Each list gets a new default SearchUIData rather than one passed in by the caller.
            0 -> DocumentList(
                documents = allDocuments,
                SearchUIData(),
                Modifier.fillMaxSize(),
                onSelectDocument = {
                    onAction(LibraryAction.SelectDocumentClick(it))
                },
                onClickErrorIcon = {
                    onAction(LibraryAction.ErrorIconClick(it))},
                onClickInfoIcon = {onAction(LibraryAction.InfoIconClick(it))}
                )
            1 -> DocumentList(
                documents = recentDocuments,
                SearchUIData(),
                Modifier.fillMaxSize(),
                onSelectDocument = {
                    onAction(LibraryAction.SelectDocumentClick(it))
                },
                onClickErrorIcon = {
                    onAction(LibraryAction.ErrorIconClick(it))},
                onClickInfoIcon = {onAction(LibraryAction.InfoIconClick(it))}
            )
        }
    }
}
