/*
 * Shrinks a size so its pixel area fits a limit while keeping the aspect ratio, and returns an
 * empty size for a zero area or zero limit.
 */
package com.pspdfkit.internal.views.page.subview

import com.pspdfkit.internal.datastructures.PixelSize
import com.pspdfkit.internal.datastructures.PixelSizeUtils
import kotlin.math.sqrt

internal object SubviewSizeScaler {

    fun scaleToMaxPixels(pageViewSize: PixelSize, maximumPixelCount: Int): PixelSize {
        if (PixelSizeUtils.area(pageViewSize) == 0 || maximumPixelCount == 0) {
            return PixelSize.empty()
        }

        val pixelCount = pageViewSize.width * pageViewSize.height
        return if (pixelCount > maximumPixelCount) {
            // Both sides shrink, so the scale is the square root of the area ratio: 2000x1500 with
            // a limit of 750000 gives 0.5, producing 1000x750.
            val scale = sqrt(maximumPixelCount.toFloat() / pixelCount.toFloat())
            PixelSizeUtils.scale(
                pageViewSize,
                scale
            )
        } else {
            pageViewSize
        }
    }
}
