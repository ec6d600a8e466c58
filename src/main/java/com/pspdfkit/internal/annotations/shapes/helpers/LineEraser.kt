package com.pspdfkit.internal.annotations.shapes.helpers

import android.graphics.PointF
import com.pspdfkit.internal.utilities.MathUtils

/**
 * Provides a method for erasing intersections of [List]() paths ([List]<[List]<[PointF]>>) instance.
 * Uses a radius and lineWidth to test for intersections.
 */
internal object LineEraser {

    /**
     * Erases given lines composed of [PointF]() in an eraseRadius and lineWidth
     *
     * @param lines list of lines composed of [PointF]() points
     * @param lineWidth Testing line width to erase against
     * @param eraseRadius The radius of erasing
     * @param erasedPoints [PointF]() points that are on an erasing area
     *
     * @return A [List]<[List]<[PointF]>> of the line segments that are left after erasing
     */
    @JvmStatic
    internal fun eraseLines(
        lines: List<List<PointF>>,
        lineWidth: Float,
        eraseRadius: Float,
        vararg erasedPoints: PointF
    ): List<List<PointF>> {
        // Distances are compared squared so no square root is needed. A point is hit within half
        // the stroke plus the eraser radius, e.g. lineWidth 4 and eraseRadius 3 give (2 + 3)² =
        // 25.
        val squaredDistanceLimit = Math.pow((lineWidth / 2f + eraseRadius).toDouble(), 2.0).toFloat()
        val newLines = ArrayList<List<PointF>>(lines.size)

        // One buffer is reused for every line and cleared at the start of each. It holds that
        // line's erased point indices in ascending order.
        val erasedIndices = ArrayList<Int>()
        for (line in lines) {
            erasedIndices.clear()
            for ((i, point) in line.withIndex()) {
                for (erasedPoint in erasedPoints) {
                    val squaredDistance = MathUtils.squaredDistance(
                        point.x,
                        point.y,
                        erasedPoint.x,
                        erasedPoint.y
                    )
                    // The comparison is strict, so a point exactly at the limit is kept.
                    if (squaredDistance < squaredDistanceLimit) {
                        // This point is near to the eraser path.
                        erasedIndices.add(i)
                        // One nearby eraser point is enough. Stopping here records each index at
                        // most once.
                        break
                    }
                }
            }
            if (erasedIndices.isNotEmpty()) {
                var start = 0
                for (index in erasedIndices) {
                    // Skips empty pieces when erased indices are adjacent or the first point is
                    // erased. E.g. 6 points with 2 and 3 erased give [0,1] and [4,5].
                    if (index - start > 0) {
                        // subList returns a view backed by the input line, not a copy.
                        newLines.add(line.subList(start, index))
                    }
                    start = index + 1
                }
                // The tail after the last erased index. If the last point was erased, nothing is
                // added, so a fully erased line contributes no piece.
                if (start < line.size) {
                    newLines.add(line.subList(start, line.size))
                }
            } else {
                // This line is untouched.
                newLines.add(line)
            }
        }
        return newLines
    }
}
