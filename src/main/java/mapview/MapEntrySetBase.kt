/*
 * Lets a set of map entries accept any element: non-entries are rejected with false, and entries
 * go to abstract methods that subclasses implement.
 */
package mapview

import app.collections.AbstractMutableSetBase

abstract class MapEntrySetBase : AbstractMutableSetBase<Any?>() {


    final override fun contains(element: Any?): Boolean  {

        if(element !is Map.Entry<*, *>) {
            return false
        }

        // After the type check, element is smart-cast to Map.Entry, so this resolves to the entry
        // overload, not back to itself.
        return contains(element)
    }

    final override fun remove(element: Any?): Boolean  {

        if(element !is Map.Entry<*, *>) {
            return false
        }

        return remove(element)
    }

    fun contains(element: Map.Entry<*, *>): Boolean = containsEntry(element)

    abstract fun containsEntry(element: Map.Entry<*, *>): Boolean

    abstract fun remove(element: Map.Entry<*, *>): Boolean
}
