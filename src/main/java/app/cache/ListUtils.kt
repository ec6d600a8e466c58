/*
 * Extension that copies a List's elements into a new ArrayList.
 */
package app.cache

fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList(this)
