/*
 * Composes a bookmark list above a toolbar that switches between a normal mode and a reorder mode.
 * In normal mode, tapping a row calls onBookmarkClick. In reorder mode, rows can be dragged,
 * swiped from end to start to delete, and tapped to open a rename dialog. Dropping a dragged row
 * stores the source and target indices in int states and raises a flag. A LaunchedEffect keyed on
 * that flag rotates the list in place and resets every row's slide state, which drives each row's
 * animated vertical offset. Leaving reorder mode reports every bookmark's position through
 * onItemMoved.
 */
package bookmarks

import android.content.res.Configuration
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissValue
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FixedThreshold
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.Text
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import bookmarkrow.SlideState
import bookmarkrow.SwipeIconDimensions
import bookmarkrow.bookmarkDraggable
import bookmarkrow.highlightWhenDragged
import bookmarkrow.swipeDeleteBackground
import com.pspdfkit.R
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.internal.bookmarks.a_2
import com.pspdfkit.internal.configuration.theming.k_2
import com.pspdfkit.internal.utilities.B_2
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Height of one row in pixels; neighbouring rows slide by this much while reordering.
private var dragOffset = 0

/**
 * Renders the bookmark view.
 */
@Composable
fun bookmarkList(
    modifier: Modifier,
    state: a_2,
    onAddBookmark: () -> Unit,
    onBookmarkClick: (Bookmark) -> Unit,
    onRenameBookMark: (Bookmark, newName: String) -> Unit,
    onDeleteConfirmed: (Bookmark) -> Unit,
    onItemMoved: (Bookmark, Int) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = DensityContext(context, LocalDensity.current)
    // This list is both read by the rows and rotated in place by reorderBookmarks, so the rows and
    // the reorder code share one instance per composition.
    val bookmarks: List<Bookmark> = state.f()

    /** All the bookmark properties that can be read from the theme  */
    val theme: k_2 = state.j() ?: return
    // These remembered states live only as long as this composable stays in the composition. The
    // toolbar lambdas, the rows and the rename dialog all read and write them.
    val isReorderMode = remember { mutableStateOf(false) }
    val isRenameDialogVisible = remember { mutableStateOf(false) }
    val selectedBookmark = remember { mutableStateOf<Bookmark?>(null) }
    val highlightAddedBookmark = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val isReorderingBookmarks = remember {
        mutableStateOf(false)
    }
    // -1 means no row is currently marked as dragged. Each row compares this value with its own
    // index to decide whether to highlight itself.
    val fromIndex = remember {
        mutableIntStateOf(-1)
    }
    val toIndex = remember {
        mutableIntStateOf(0)
    }
    // The map is seeded only from the bookmarks present at first composition. Rows for bookmarks
    // added later fall back to NONE when they read their slide state.
    val slideMap: SnapshotStateMap<Bookmark, SlideState> = remember {
        mutableStateMapOf<Bookmark, SlideState>().apply {
            bookmarks.forEach {
                this[it] = SlideState.NONE
            }
        }
    }

    // The effect restarts whenever the flag changes. It does work only when the flag is true. Its
    // completion callback sets the flag back to false, which restarts the effect once more as a
    // no-op and readies it for the next drop.
    LaunchedEffect(isReorderingBookmarks.value) {
        if (isReorderingBookmarks.value) {
            launch {
                reorderBookmarks(fromIndex.intValue, toIndex.intValue, bookmarks, slideMap) {
                    // Clearing fromIndex removes the dragged highlight from the row that was
                    // moved.
                    fromIndex.intValue = -1
                    //Reset it after the reordering of the bookmarks.
                    isReorderingBookmarks.value = false
                }
            }
        }
    }

    // toPx gives a float and toInt truncates it. For example, 56 dp at density 2.75 gives 154 px.
    // The value is recomputed on every recomposition.
    dragOffset = with(LocalDensity.current) { density.offset().toPx() }.toInt()

    // The effect runs on first composition and again whenever state.k() changes. A false value
    // forces reorder mode off.
    LaunchedEffect(state.k()) {
        if (!state.k()) {
            isReorderMode.setFlag(false)
        }
    }
    Column(
        modifier =
            modifier.background(Color(theme.a)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the list box all height the toolbar does not take, so the toolbar stays
        // pinned under the list.
        Box(modifier = Modifier.fillMaxSize().weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                addBookmarkItems(
                    bookmarks,
                    slideMap,
                    fromIndex,
                    isReorderMode,
                    isReorderingBookmarks,
                    toIndex,
                    onDeleteConfirmed,
                    configuration,
                    theme,
                    density,
                    state,
                    onBookmarkClick,
                    highlightAddedBookmark,
                    selectedBookmark,
                    isRenameDialogVisible,
                )
            }

            // Fully qualified: the ColumnScope overload is not callable from inside this Box.
            androidx.compose.animation.AnimatedVisibility(
                visible = isRenameDialogVisible.getFlag(),
                modifier = Modifier.align(Alignment.Center),
            ) {
                // The name field starts from the selected bookmark's name, or from an empty string
                // if none is selected. All three callbacks hide the dialog; only the first passes
                // the entered name on.
                renameDialog(
                    B_2.a(context, R.string.pspdf__name),
                    selectedBookmark.getSelectedBookmark()?.name ?: "",
                    B_2.a(context, R.string.pspdf__ok),
                    B_2.a(context, R.string.pspdf__cancel),
                    { name ->
                        isRenameDialogVisible.setFlag(false)
                        // The bookmark is read again when the name is confirmed, so the rename
                        // targets the last row that was tapped.
                        selectedBookmark.getSelectedBookmark()?.let { bookmark -> onRenameBookMark(bookmark, name) }
                    },
                    {
                        isRenameDialogVisible.setFlag(false)
                    },
                    {
                        isRenameDialogVisible.setFlag(false)
                    },
                )
            }

            // The empty-list message sits over the list box. Only the empty state shows it.
            androidx.compose.animation.AnimatedVisibility(
                visible = bookmarks.isEmpty(),
                modifier = Modifier.align(Alignment.Center),
            ) {
                // This runs as part of composing the message, so reorder mode is switched off for
                // as long as the empty message is composed.
                isReorderMode.setFlag(false)
                Text(
                    text = stringResource(R.string.pspdf__no_bookmarks),
                    style = TextStyle(color = Color(theme.c)),
                )
            }
        }

        // The add action goes through scrollToBookmark and the mode action through
        // toggleBookmarks. bookmarks.isNotEmpty() is passed along so that the toolbar can react to
        // an empty list.
        bookmarkToolbar(
            toolbarStyleOf(theme, isReorderMode.getFlag()),
            { scrollToBookmark(coroutineScope, onAddBookmark, state, bookmarks, listState, highlightAddedBookmark) },
            { toggleBookmarks(bookmarks, isReorderMode, onItemMoved) },
            bookmarks.isNotEmpty(),
            state.a(),
            state.c(),
            density,
            Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Moves one position in place, shifting the rows between: for [A, B, C], from 0 to 2 gives [B, C,
 * A]. Collections.rotate writes through set, so the list must be mutable at runtime or this throws
 * UnsupportedOperationException.
 */
private fun reorderBookmarks(
    fromIndex: Int,
    toIndex: Int,
    bookmarks: List<Bookmark>,
    slideStates: MutableMap<Bookmark, SlideState>,
    onFinished: () -> Unit,
) {
    // Equal indices leave the list and slide states untouched but still call onFinished, so the
    // reorder flag is reset either way.
    if (fromIndex != toIndex) {
        if (fromIndex < toIndex) {
            Collections.rotate(bookmarks.subList(fromIndex, toIndex + 1), -1)
        } else {
            // Moving a row up rotates the other way. For [A, B, C], from 2 to 0 rotates subList(0,
            // 3) by 1 and gives [C, A, B].
            Collections.rotate(bookmarks.subList(toIndex, fromIndex + 1), 1)
        }
        // The list order now reflects the move. Resetting every row to NONE drops the temporary UP
        // or DOWN offsets so that rows are not shifted a second time.
        slideStates.putAll(bookmarks.associateWith { SlideState.NONE })
    }
    onFinished()
}

private fun scrollToBookmark(
    coroutineScope: CoroutineScope,
    onAddBookmark: () -> Unit,
    state: a_2,
    bookmarks: List<Bookmark>,
    listState: LazyListState,
    highlightAddedBookmark: MutableState<Boolean>,
) {
    // onAddBookmark runs synchronously before the coroutine reads state.b(). The index is searched
    // in the list captured when the toolbar lambda was built.
    onAddBookmark()
    coroutineScope.launch {
        state.b()?.let { addedBookmark ->
            highlightAddedBookmark.setFlag(true)
            bookmarks.indexOf(addedBookmark).takeIf { it != -1 }?.let { index ->
                if (index > 0) {
                    // Only an index greater than zero scrolls. Index 0 and a missing entry (-1)
                    // leave the scroll position unchanged.
                    listState.animateScrollToItem(index)
                }
            }
        }
    }
}

/**
 * The flag is flipped first, so the branch below sees the new mode. On leaving reorder mode every
 * bookmark reports its current index; with three bookmarks that is 0, 1 and 2.
 */
private fun toggleBookmarks(
    bookmarks: List<Bookmark>,
    isReorderMode: MutableState<Boolean>,
    onItemMoved: (Bookmark, Int) -> Unit,
) {
    // The mode is flipped first and then read back, so the branch below runs only on the switch
    // out of reorder mode.
    isReorderMode.setFlag(isReorderMode.getFlag().not())
    if (!isReorderMode.getFlag()) {
        bookmarks.forEachIndexed { index, bookmark ->
            onItemMoved(bookmark, index)
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
private fun LazyListScope.addBookmarkItems(
    bookmarks: List<Bookmark>,
    slideStates: SnapshotStateMap<Bookmark, SlideState>,
    fromIndex: MutableIntState,
    isReorderMode: MutableState<Boolean>,
    isReorderingBookmarks: MutableState<Boolean>,
    toIndex: MutableIntState,
    onDeleteConfirmed: (Bookmark) -> Unit,
    configuration: Configuration,
    theme: k_2,
    density: DensityContext,
    state: a_2,
    onBookmarkClick: (Bookmark) -> Unit,
    highlightAddedBookmark: MutableState<Boolean>,
    selectedBookmark: MutableState<Bookmark?>,
    isRenameDialogVisible: MutableState<Boolean>,
) {
    // The rows are keyed by position. getOrNull skips any index that is out of range when the item
    // composes, so a list that shrank does not throw.
    items(bookmarks.size) { index ->
        bookmarks.getOrNull(index)?.let { bookmark ->
            val slide = slideStates[bookmark] ?: SlideState.NONE
            // A row marked UP moves by one row height toward the top, and DOWN moves it the other
            // way. With dragOffset 154, UP targets -154 px. animateIntAsState eases between these
            // targets rather than jumping.
            val targetOffset = when (slide) {
                SlideState.UP -> -dragOffset
                SlideState.DOWN -> dragOffset
                else -> 0
            }

            val animatedOffsetY by animateIntAsState(
                targetValue = targetOffset,
                label = "drag_to_reorder_vertical_translation",
            )

            // True only for the row whose index matches fromIndex. With fromIndex at -1, no row
            // matches.
            val isItemDragged =
                if (fromIndex.intValue == index) {
                    true
                } else {
                    false
                }

            // Inside key(bookmark), remembered state such as the dismiss state follows the
            // bookmark rather than its position in the list.
            key(bookmark) {
                val itemModifier: Modifier = if (isReorderMode.getFlag()) {
                    // The slide lambda writes into the shared slide map that neighbouring rows
                    // read for their offsets. The second lambda records the dragged index for
                    // highlighting. The trailing lambda stores the drop indices and raises the
                    // flag that the LaunchedEffect in bookmarkList watches.
                    Modifier.bookmarkDraggable(
                        bookmark,
                        bookmarks,
                        dragOffset,
                        { param, slideState ->
                            slideStates[param] = slideState
                        },
                        { draggedIndex ->
                            fromIndex.intValue = draggedIndex
                        },
                    ) { from, to ->
                        isReorderingBookmarks.value = true
                        // The indices are written after the flag is set. Both are snapshot writes
                        // from the same callback, so the effect reads both new values when it
                        // runs.
                        fromIndex.intValue = from
                        toIndex.intValue = to
                    }.offset {
                        IntOffset(
                            x = 0,
                            y = animatedOffsetY,
                        )
                    }
                } else {
                    // Outside reorder mode, rows get no drag handling and no offset.
                    Modifier
                }

                Column(
                    modifier = Modifier.then(itemModifier).highlightWhenDragged(isItemDragged),
                ) {
                    val dismissState =
                        rememberDismissState { dismissValue ->
                            when (dismissValue) {
                                // Only an end-to-start dismissal reports a deletion. Returning
                                // true for every value lets the swipe settle in any state it
                                // requests.
                                DismissValue.DismissedToStart -> {
                                    onDeleteConfirmed(bookmark)
                                    true
                                }

                                else -> {
                                    true
                                }
                            }
                        }

                    SwipeToDismiss(
                        state = dismissState,
                        modifier = Modifier,
                        directions =
                            if (isReorderMode.getFlag()) {
                                // Swipe-to-delete is enabled only in reorder mode. The empty set
                                // blocks all swipes in normal mode.
                                setOf(DismissDirection.EndToStart)
                            } else {
                                setOf()
                            },
                        dismissThresholds = { _: DismissDirection ->
                            FixedThreshold(Dp(configuration.screenWidthDp / 2f))
                        },
                        background = {
                            if (isReorderMode.getFlag()) {
                                // The delete background is only drawn in reorder mode. Its height
                                // comes from density.offset(), the same Dp that dragOffset is
                                // computed from.
                                swipeDeleteBackground(
                                    dismissState.dismissDirection,
                                    theme.m,
                                    theme.k,
                                    SwipeIconDimensions(density.swipeIconPadding(), density.swipeIconSize()),
                                    Modifier
                                        .height(density.offset())
                                        .fillMaxWidth(),
                                )
                            }
                        },
                        dismissContent = {
                            val showDeleteOption = isReorderMode.getFlag()
                            val itemStyle = itemStyleOf(theme)
                            val accessibilityShouldDismiss =
                                (state.b()?.uuid == bookmark.uuid && highlightAddedBookmark.getFlag()) || bookmarks.size == 1
                            bookmarkItem(
                                bookmark,
                                state,
                                itemStyle,
                                showDeleteOption,
                                accessibilityShouldDismiss,
                                {
                                    // This callback clears the highlight flag, so the
                                    // accessibilityShouldDismiss condition no longer holds for the
                                    // matching row.
                                    highlightAddedBookmark.setFlag(false)
                                },
                                density,
                                Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        // The tapped bookmark is stored in every mode, so the
                                        // rename dialog always reads the last tapped row.
                                        selectedBookmark.storeBookmark(bookmark)
                                        if (isReorderMode.getFlag()) {
                                            // In reorder mode, a tap opens the rename dialog only
                                            // when state.e() is true. Otherwise the tap is ignored
                                            // apart from storing the selection.
                                            if (state.e()) {
                                                isRenameDialogVisible.setFlag(true)
                                            }
                                        } else {
                                            onBookmarkClick(bookmark)
                                        }
                                    },
                            )
                        },
                    )
                    // A divider follows every row, including the last one.
                    Divider()
                }
            }
        }
    }
}

/**
 * These small extensions wrap the read and write of a MutableState value, for flags and for the
 * selected bookmark.
 */
private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getFlag(): Boolean {
    return this.value
}

private fun MutableState<Bookmark?>.getSelectedBookmark(): Bookmark? {
    return this.value
}

/**
 * apply returns the same state object, so the call can be chained, although the click handler
 * ignores the result.
 */
private fun MutableState<Bookmark?>.storeBookmark(bookmark: Bookmark) = apply {
    this.value = bookmark
}
