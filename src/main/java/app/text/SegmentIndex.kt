/*
 * Binary search over sorted int arrays. A byte position in an okio SegmentedByteString is mapped
 * to an index through that search.
 */
package app.text

import okio.SegmentedByteString

/**
 * Segment lookup helpers for segmented byte strings.
 */
object SegmentIndex {
    internal fun binarySearch(array: IntArray, key: Int, fromIndex: Int, toIndex: Int): Int {
        val lastIndex = toIndex - 1
        var low = fromIndex
        var high = lastIndex
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows Int.
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                low = mid + 1
            } else if (midVal > key) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return -(low + 1)
    }

    /** Index of the segment containing byte [pos]. */
    internal fun segmentIndexAt(segments: SegmentedByteString, pos: Int): Int {
        // A miss turns into its insertion point, the first entry of at least pos + 1. For example,
        // entries [3, 7, 10] give 1 for pos 3 and 0 for pos 2.
        val index = binarySearch(segments.D(), pos + 1, 0, segments.E().size)
        return if (index < 0) index.inv() else index
    }
}
