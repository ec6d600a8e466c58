/*
 * Supplies the content of an `AnimatedVisibility` block as a floating action button for the stamp
 * dialog. The button reads its icon and colours from `colors`. On click, it passes the item held
 * in `itemState` at that moment to `onItemClick`, which may receive null.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.pspdfkit.annotations.stamps.StampPickerItem

/** Floating action button that hands the currently selected stamp item to [onItemClick]. */
internal class CustomStampFab(
    private val colors: StampColors,
    private val onItemClick: (StampPickerItem?) -> Unit,
    private val itemState: MutableState<StampPickerItem?>,
) :
    @Composable
    AnimatedVisibilityScope.() -> Unit {
    @Composable
    private fun FabContent() {
        FloatingActionButton(
            onClick = { onFabClick(onItemClick, itemState) },
            content = {
                val image = colors.fabIcon?.toBitmap()?.asImageBitmap()
                if (image != null)
                    Icon(
                        bitmap = image,
                        contentDescription = "",
                        tint = Color(colors.fabIconColor),
                    )
            },
            backgroundColor = Color(colors.fabBackgroundColor),
        )
    }

    /**
     * The item is read at click time rather than at composition, so the latest selection in
     * `itemState` is what gets passed on.
     */
    private fun onFabClick(onItemClick: (StampPickerItem?) -> Unit, itemState: MutableState<StampPickerItem?>) {
        onItemClick(getSelectedItem(itemState))
    }

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        FabContent()
    }
}
