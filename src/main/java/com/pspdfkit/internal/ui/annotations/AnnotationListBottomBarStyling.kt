/*
 * Colors as packed ARGB ints and a drawable resource id for the bottom bar.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

internal data class AnnotationListBottomBarStyling(
    @ColorInt val backgroundColor: Int,
    @ColorInt val iconColor: Int,
    @DrawableRes val editingIcon: Int
)
