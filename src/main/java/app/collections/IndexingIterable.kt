package app.collections

/**
 * An [Iterable] over the iterators made by [iteratorFactory], yielding each value
 * together with its index as an [IndexedValue].
 */
internal class IndexingIterable<T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>> {
    /**
     * Asks the factory for a new iterator each call, so indices restart at zero.
     */
    override fun iterator(): Iterator<IndexedValue<T>> = IndexingIterator<T>(iteratorFactory())
}
