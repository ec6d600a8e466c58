package app.collections

/**
 * An iterator that keeps track of its iteration index,
 * yielding it as an [IndexedValue] on every call to [next].
 */
internal class IndexingIterator<T>(
    private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun hasNext(): Boolean = iterator.hasNext()
    override fun next(): IndexedValue<T> {
        // After Int.MAX_VALUE elements the index wraps negative, which is reported as overflow
        // instead.
        val current = index++
        if (current < 0) {
            throwIndexOverflow()
        }
        return IndexedValue<T>(current, iterator.next())
    }
}
