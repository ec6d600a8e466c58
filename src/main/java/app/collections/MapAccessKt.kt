/*
 * Looks up a key and throws when it is absent, but returns a stored null.
 */
package app.collections

import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
public fun <K, V> Map<K, V>.getOrFail(key: K): V {
    val value = get(key)
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    return value as V
}
