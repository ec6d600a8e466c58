package app.collections

/**
 * A value together with its index in an iteration.
 *
 * @property index the position of [value] in the iteration, starting at zero.
 */
public data class IndexedValue<out T>(val index: Int, val value: T)
