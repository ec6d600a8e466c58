package com.pspdfkit.internal.rendering.options

import android.graphics.Point
import android.util.Size

/**
 * Options for rendering a region of a page.
 */
data class RegionRenderOptions(
    /**
     * Offset of the rendered region.
     */
    val offset: Point = Point(),

    /**
     * The size the page will be if it's entirely rendered.
     */
    val fullPageSize: Size = Size(0, 0)
)
