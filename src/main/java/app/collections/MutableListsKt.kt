/*
 * Reverses a mutable list in place by delegating to the JDK's Collections.reverse.
 */
package app.collections

fun <T> MutableList<T>.reverse() {
    java.util.Collections.reverse(this)
}
