/*
 * Shows three swipeable pages, each a CybeLorList: all documents on page 0, recent documents on
 * page 1 and open-tab documents on page 2. Every page gets the same open-tab id list and the same
 * animation flag. The number of pages comes from pagerState, and any page index outside 0 to 2
 * draws nothing.
 */
package app.cybelor

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.document.DocumentUiData
import app.search.SearchUIData
import app.documents.CybeLorEvent

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CybeLorViewPager(
    allDocuments: List<DocumentUiData>,
    recentDocuments: List<DocumentUiData>,
    openTabsDocuments: List<DocumentUiData>,
    pagerState: PagerState,
    onAction: (CybeLorEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Bind animation stays on only while fewer than 10 tabs are open; with 12 open, all three
    // pages get false.
    val animateOnBind = openTabsDocuments.size < 10
    // Computed once per recomposition and shared by all pages instead of being rebuilt per page.
    val openTabsIds = openTabsDocuments.map { it.stationDocumentId }
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxSize()
    ) { page ->
        when (page) {
            // The caller's modifier is applied to the pager and again to each page, so any padding
            // or similar it carries takes effect at both levels; each page also gets its own new
            // SearchUIData.
            0 -> CybeLorList(
                allDocuments,
                openTabsIds,
                SearchUIData(),
                onAction,
                animateOnBind,
                modifier.fillMaxSize(),
            )
            1 -> CybeLorList(
                recentDocuments,
                openTabsIds,
                SearchUIData(),
                onAction,
                animateOnBind,
                modifier.fillMaxSize()
            )
            2 -> CybeLorList(
                openTabsDocuments,
                openTabsIds,
                SearchUIData(),
                onAction,
                animateOnBind,
                modifier.fillMaxSize()
            )
        }
    }
}
