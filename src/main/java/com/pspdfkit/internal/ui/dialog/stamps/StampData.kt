/*
 * Immutable stamp picker state: items, touched point, page index (default -1) and custom-creator
 * flag.
 */
package com.pspdfkit.internal.ui.dialog.stamps

import android.graphics.PointF
import com.pspdfkit.annotations.stamps.StampPickerItem

internal data class StampData(
    val items: List<StampPickerItem> = listOf(),
    val touchedPoint: PointF? = null,
    val pageIndex: Int = -1,
    val isCustomCreatorOpen: Boolean = false
)
