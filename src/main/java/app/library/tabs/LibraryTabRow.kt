/*
 * Renders the library's tab strip: two fixed tabs plus a third that appears only when a bookmark
 * count is given, each label formatted from a string resource and a count. One line-count state is
 * created here and handed to every tab, and each tab's text writes its laid-out line count back
 * into it. The row's height is a multiple of that count, so one wrapping label makes the whole
 * strip taller. Clicks only report the tab's index through onItemSelected, and the caller must
 * feed the new index back as selectedIndex.
 */
package app.library.tabs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.velmeria.vault.station_manager.R
import app.common.NoOpInteractionSource
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * Height given to each line of label text, so one line makes the row 48.dp tall and two lines make
 * it 96.dp.
 */
private val TabHeight = 48.dp

/**
 * The line count is remembered without a key, so a different minLines after the first composition
 * does not reset it, and it never shrinks once a label has wrapped.
 */
@Composable
internal fun LibraryTabRow (
    libraryCount    : Int,
    readList        : Int,
    bookmarks       : Int?,
    selectedIndex   : Int,
    onItemSelected  : (Int) -> Unit,
    modifier        : Modifier  = Modifier,
    minLines        : Int       = 1
) {
    // Each label is formatted through getString, with its count as the format argument.
    val context = LocalContext.current

    // The caller's modifier is applied to this Box rather than to the TabRow, whose own size comes
    // from the line count.
    Box(
        modifier    = modifier,
        contentAlignment = Alignment.TopStart
    ) {

        /** State to hold the number of lines in a [Tab]. We need to increase the height of
         *  the parent [TabRow] if new [Tab] item text contains two or more lines. */
        val lineCount = remember { mutableIntStateOf(minLines) }

        //-----------------------------------------------------------------------------------------
        TabRow(
            selectedTabIndex = selectedIndex,
            modifier         = Modifier
                .defaultMinSize    (minHeight = TabHeight + 6.dp)
                .height(TabHeight * lineCount.intValue)
                .padding(5.dp)
            ,
            backgroundColor = AppTheme.colors.surface,
            contentColor    = AppTheme.colors.primary,
            divider         = {}
        ) {
            //-------------------------------------------------------------------------------------
            LibraryTab(
                text     = context.getString(R.string.library_tabs_all_novels, libraryCount),
                selected = selectedIndex == 0,
                tag      = "LibraryTab0",
                setLines = lineCount,
                onClick  = { onItemSelected(0) }
            )

            //-------------------------------------------------------------------------------------
            LibraryTab(
                text     = context.getString(R.string.library_tabs_read_list, readList),
                selected = selectedIndex == 1,
                tag      = "LibraryTab1",
                setLines = lineCount,
                onClick  = { onItemSelected(1) }
            )

            //-------------------------------------------------------------------------------------
            if (bookmarks != null) {
                // When bookmarks is null, this tab is not drawn and only indices 0 and 1 have
                // tabs.
                LibraryTab(
                    text     = context.getString(R.string.library_tabs_bookmarks, bookmarks),
                    setLines = lineCount,
                    selected = selectedIndex == 2,
                    tag      = "LibraryTab3",
                    onClick  = { onItemSelected(2) }
                )
            }
        }
    }
}

/**
 * Every tab receives the same setLines state, so the row grows to fit the tallest label among all
 * tabs.
 */
@Composable
internal fun LibraryTab(
    text     : String,
    selected : Boolean,
    tag      : String,
    setLines : MutableState<Int>,
    onClick  : () -> Unit
) {
    /** The tab is always drawn as selected; the text color reflects the real selection. */
    Tab(
        selected          = true,
        onClick           = onClick,
        modifier          = Modifier
            .withTestTag(tag)
            .padding(bottom = 3.dp)
            .zIndex(2f),
        text              = { LibraryTabText(text, selected, setLines) },
        interactionSource = NoOpInteractionSource()
    )
}
