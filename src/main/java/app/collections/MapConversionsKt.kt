/*
 * Converts a map's entries into a list of key-value pairs, or exposes them lazily as a sequence.
 */
package app.collections

public fun <K, V> Map<K, V>.toList(): List<Pair<K, V>> {
    if (size == 0) {
        return emptyList()
    }
    val iterator = entries.iterator()
    if (!iterator.hasNext()) {
        return emptyList()
    }
    val first = iterator.next()
    // A single entry returns a one-element list without building the presized ArrayList.
    if (!iterator.hasNext()) {
        return listOf(Pair(first.key, first.value))
    }
    val result = ArrayList<Pair<K, V>>(size)
    result.add(Pair(first.key, first.value))
    do {
        val entry = iterator.next()
        result.add(Pair(entry.key, entry.value))
    } while (iterator.hasNext())
    return result
}

public fun <K, V> Map<K, V>.asSequence(): Sequence<Map.Entry<K, V>> = entries.asSequence()
