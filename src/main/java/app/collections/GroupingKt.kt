/*
 * Counts the elements under each key of a Grouping, with keys in first-seen order. Each count is
 * kept in a mutable box and then unwrapped.
 */
package app.collections

import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
fun <T, K> Grouping<T, K>.eachCount(): Map<K, Int> {
    val counts = LinkedHashMap<K, Any?>()
    val iterator = sourceIterator()
    while (iterator.hasNext()) {
        val key = keyOf(iterator.next())
        var counter = counts[key]
        // Stored boxes are never null, so a null here means the key is new and gets a fresh box.
        if (counter == null && !counts.containsKey(key)) {
            counter = Ref.IntRef()
        }
        val count = counter as Ref.IntRef
        count.element++
        counts[key] = count
    }
    // Replace each counter with its final count in place
    for (entry in counts.entries) {
        // Swapping each box for its Int in place lets the same map be returned below without
        // copying.
        entry.setValue((entry.value as Ref.IntRef).element)
    }
    return counts as Map<K, Int>
}
