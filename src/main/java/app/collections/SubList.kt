/*
 * Presents a read-only window over a backing list, whose bounds are set and moved by setRange.
 */
package app.collections

import java.util.RandomAccess

internal class SubList<E>(
    private val list: List<E>) : AbstractReadOnlyList<E>(), RandomAccess {
    private var offset = 0
    private var length = 0

    /**
     * The window stays empty until this is called, and each call replaces both offset and length.
     */
    fun setRange(startIndex: Int, endIndex: Int) {
        checkRangeIndexes(startIndex, endIndex, list.size)
        offset = startIndex
        length = endIndex - startIndex
    }

    override val size: Int
        get() = length

    override fun get(index: Int): E {
        checkElementIndex(index, length)
        return list[offset + index]
    }
}
