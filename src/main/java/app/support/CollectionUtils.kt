/*
 * Collection helpers that presize hash-based maps and sets, compact ArrayLists into read-only
 * results, and map elements to their positions.
 */
package app.support

private const val DEFAULT_CAPACITY = 3

fun MutableCollection<Any>.addIfNotNull(o: Any?) {
    o?.let { add(it) }
}

/**
 * For two or more elements this returns the same ArrayList, so later changes made through it stay
 * visible to the caller.
 */
fun <T> ArrayList<T>.toReadOnlyList(): List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> listOf(first())
        else -> {
            // Drop unused capacity and hand back the same list
            trimToSize()
            this
        }
    }
}

/**
 * A repeated element keeps the index of its last occurrence.
 */
fun <T> Iterable<T>.indexMap(): Map<T, Int> {
    val newMap = mutableMapOf<T, Int>()
    forEachIndexed { index, element -> newMap[element] = index }
    return newMap
}

/**
 * Below 3 this returns 3; otherwise it adds a third plus one, so 12 gives 12 + 4 + 1 = 17.
 */
private fun initialCapacity(expectedSize: Int): Int {
    return if (expectedSize < DEFAULT_CAPACITY) DEFAULT_CAPACITY else expectedSize + expectedSize / 3 + 1
}

fun <K, V> newHashMap(expectedSize: Int): HashMap<K, V> {
    return HashMap(initialCapacity(expectedSize))
}

fun <T> newHashSet(expectedSize: Int): HashSet<T> {
    return HashSet(initialCapacity(expectedSize))
}

fun <T> newLinkedHashSet(expectedSize: Int): LinkedHashSet<T> {
    return LinkedHashSet(initialCapacity(expectedSize))
}
