package com.pspdfkit.internal.ui.annotations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import swipe.ActionItem
import com.pspdfkit.internal.views.outline.annotations.OutlineAnnotationItem
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the item at [toIndex] together with the first or last of [orderedItems],
 * depending on the drag direction, to [onMove], then resets the swipe actions of all items
 * and the drag state.
 */
internal class AnnotationsListReorderTask(
    private val onMove: (from: OutlineAnnotationItem, to: OutlineAnnotationItem?, direction: Int) -> Unit,
    private val items: List<OutlineAnnotationItem>,
    private val orderedItems: SnapshotStateList<OutlineAnnotationItem>,
    private val itemActions: SnapshotStateMap<OutlineAnnotationItem, ActionItem>,
    private val dragOffset: MutableFloatState,
    private val toIndex: MutableIntState,
    private val isAnimating: MutableState<Boolean>
) {
    suspend fun invokeOnScope(scope: CoroutineScope) {
        // A negative offset pairs the item with the first of orderedItems, zero or positive with
        // the last; first() and last() throw if orderedItems is empty.
        if (dragOffset.floatValue < 0) {
            // Direction is always 0 here. The chosen item must be present in items, otherwise
            // indexOf returns -1 and the lookup throws.
            onMove(
                items[toIndex.intValue],
                items[items.indexOf(orderedItems.first())],
                0
            )
        } else {
            onMove(items[toIndex.intValue], items[items.indexOf(orderedItems.last())], 0)
        }

        val defaultItemActions = items.associateWith { ActionItem.NONE }
        // Every item's action is set to NONE, so no row stays swiped open.
        itemActions.putAll(defaultItemActions)

        isAnimating.value = false
        // Reset only after onMove, since both calls above read toIndex.
        toIndex.intValue = -1
    }
}
