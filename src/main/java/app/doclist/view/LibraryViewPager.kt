package app.doclist.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.documents3.LibraryAction
import app.functions.ActionCallback
import app.search.SearchUiData

/**
 * Page 0 lists allDocuments and page 1 lists recentDocuments. Any other page index renders
 * nothing, so the pager state's page count should stay at two.
 */
@Composable
internal fun showPager(allDocuments: List<String>, recentDocuments: List<String>, pagerState: PagerState, onAction: ActionCallback, modifier: Modifier = Modifier){

    HorizontalPager(state = pagerState,modifier = modifier.fillMaxSize(),  ) { page ->
        when (page) {
            0 -> DocumentList(
                documents = allDocuments,
                SearchUiData(),
                Modifier.fillMaxSize(),
                onClick = {
                    onAction(LibraryAction.SelectDocumentClick(it))
                },
                onErrorClick = {
                    onAction(LibraryAction.ErrorIconClick(it))},
                onInfoClick = {onAction(LibraryAction.InfoIconClick(it))}
                )
            // Same callbacks as page 0, so a click maps to the same LibraryAction whichever list
            // it came from.
            1 -> DocumentList(
                documents = recentDocuments,
                SearchUiData(),
                Modifier.fillMaxSize(),
                onClick = {
                    onAction(LibraryAction.SelectDocumentClick(it))
                },
                onErrorClick = {
                    onAction(LibraryAction.ErrorIconClick(it))},
                onInfoClick = {onAction(LibraryAction.InfoIconClick(it))}
            )
        }
    }
}
