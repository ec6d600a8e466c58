package com.pspdfkit.internal.annotations.shapes.helpers

import android.graphics.Path
import android.graphics.RectF
import com.pspdfkit.internal.utilities.MathUtils

/**
 * Helper for managing rounded rectangles of path.
 */
internal object RoundedRectPaths {

    /**
     * Creates a rounded rectangle path from rect and rx and ry radii, reusing the given Path if there is one.
     * The radii are clamped to half of the rectangle's width and height.
     *
     * @param rect Rectangle parameters
     * @param rx Radius of the corners in x-axis
     * @param ry Radius of the corners in y-axis
     * @param reusePath Path that will be used instead of creating new one
     *
     * @return [Path]() instance representing rounded rectangle
     */
    @JvmStatic
    internal fun roundedRectPath(
        rect: RectF,
        rx: Float,
        ry: Float,
        reusePath: Path?
    ): Path {
        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom
        // Clamping to half the width and height keeps opposite corners from overlapping. A
        // negative radius becomes 0.
        val boundX = MathUtils.clamp(rx, 0f, (right - left) / 2f)
        val boundY = MathUtils.clamp(ry, 0f, (bottom - top) / 2f)

        // The path is not reset here, so a reused path keeps any contours it already holds and
        // this one is appended.
        val path = reusePath ?: Path()
        // Only when both radii are zero is a plain rectangle drawn. With one radius zero the
        // curves below degenerate to straight edges.
        if (boundX == 0f && boundY == 0f) {
            path.moveTo(left, bottom)
            path.lineTo(left, top)
            path.lineTo(right, top)
            path.lineTo(right, bottom)
            path.close()
            return path
        }

        // 0.5522847 is the usual control-point factor for approximating a quarter ellipse with one
        // cubic Bezier. The control point sits this fraction of the radius in from the rectangle
        // corner. E.g. radius 10 puts it about 4.48 from the corner.
        val bezierConstant = 1f - 0.5522847f
        val cornerX = boundX * bezierConstant
        val cornerY = boundY * bezierConstant
        val startX = left + boundX
        // The path starts at the bottom edge, just right of the bottom-left corner. It goes up the
        // left side, across the top, down the right side and back along the bottom.
        path.moveTo(startX, bottom)
        path.cubicTo(
            left + cornerX,
            bottom,
            left,
            bottom - cornerY,
            left,
            bottom - boundY
        )
        path.lineTo(left, top + boundY)
        path.cubicTo(
            left,
            top + cornerY,
            left + cornerX,
            top,
            startX,
            top
        )
        path.lineTo(right - boundX, top)
        path.cubicTo(
            right - cornerX,
            top,
            right,
            top + cornerY,
            right,
            top + boundY
        )
        path.lineTo(right, bottom - boundY)
        path.cubicTo(
            right,
            bottom - cornerY,
            right - cornerX,
            bottom,
            right - boundX,
            bottom
        )
        path.lineTo(startX, bottom)
        path.close()
        return path
    }
}
