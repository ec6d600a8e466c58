/*
 * Finishes a drag-to-reorder gesture in a suspend call. It reads the shared Compose drag state,
 * reports the move through the callback, then clears every item's swipe action and the drag flags
 * so the list returns to rest.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import swipe.ActionItem
import com.pspdfkit.internal.views.outline.annotations.OutlineAnnotationItem
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the dragged item, its target and the drag direction to [onMove],
 * then resets the swipe actions of all items and the drag state.
 */
internal class AnnotationsListLaunchedEffectTask(
    private val onMove: (from: OutlineAnnotationItem, to: OutlineAnnotationItem?, direction: Int) -> Unit,
    private val items: List<OutlineAnnotationItem>,
    private val itemActions: SnapshotStateMap<OutlineAnnotationItem, ActionItem>,
    private val dragOffset: MutableFloatState,
    private val fromIndex: MutableIntState,
    private val toIndex: MutableIntState,
    private val isAnimating: MutableState<Boolean>
) {
    suspend fun invokeOnScope(scope: CoroutineScope) {

        // A negative offset yields -1, and zero or any positive offset yields 1, so -12.5f gives
        // -1 and 0f gives 1.
        val direction = if (dragOffset.floatValue < 0) -1 else 1

        // Both indices must be valid positions in items here, or the lookup throws. The callback
        // runs before any state is reset.
        onMove(items[fromIndex.intValue], items[toIndex.intValue], direction)

        val defaultItemActions = items.associateWith { ActionItem.NONE }
        itemActions.putAll(defaultItemActions)

        // -1 marks that no drag is active. toIndex keeps its value.
        fromIndex.intValue = -1
        isAnimating.value = false
    }
}
