package com.pspdfkit.internal.annotations.properties

import androidx.collection.SparseArrayCompat
import androidx.collection.forEach
import androidx.collection.set

/**
 * Encapsulates all the properties of an annotation.
 *
 * Creates an annotation property map from the given properties and dirty keys,
 * or an empty one by default.
 */
internal class AnnotationPropertyMap(
    propertiesMap: SparseArrayCompat<Any> = SparseArrayCompat(),
    dirtyFields: MutableSet<Int> = LinkedHashSet()
) {

    private val properties: SparseArrayCompat<Any> = propertiesMap
    private val dirtyKeys: MutableSet<Int> = dirtyFields
    private var listener: PropertyChangeListener? = null
    private var dirty: Boolean = false
    private var silent: Boolean = false

    /**
     * Creates an annotation property map from existing properties.
     */
    constructor(source: AnnotationPropertyMap) : this(source.properties.clone(), LinkedHashSet())

    fun setListener(listener: PropertyChangeListener?) {
        this.listener = listener
    }

    /**
     * Removes a property from the map.
     * It also removes the key from the dirty keys set, as the property
     * is no longer present in the map and should not be processed.
     */
    @Synchronized
    fun removeProperty(key: Int) {
        properties.remove(key)
        dirtyKeys.remove(key)
    }

    /**
     * Sets the silent flag, which prevents any changes to the properties from being recorded
     * as dirty keys. This also means that no notification is sent to the listener.
     */
    fun setSilent(silent: Boolean) {
        this.silent = silent
    }

    @Synchronized
    private fun putProperty(key: Int, value: Any?, notifyListener: Boolean) {
        // Setting an equal value is a no-op: nothing is marked dirty and the listener is not
        // called.
        val old = properties.get(key)
        if (old == value) {
            return
        }

        // Null removes the key, so hasProperty treats a null value and an absent key the same.
        if (value == null) {
            properties.remove(key)
        } else {
            properties.put(key, value)
        }

        // In silent mode the value is still stored; only dirty tracking and the callback are
        // skipped.
        if (!silent && notifyListener) {
            dirtyKeys.add(key)
            dirty = true
            // Runs while this map's lock is held.
            listener?.onPropertyChanged(key, old, value)
        }
    }

    @Synchronized
    fun hasProperty(key: Int): Boolean {
        return properties[key] != null
    }

    @Synchronized
    fun copyFrom(other: AnnotationPropertyMap, markDirty: Boolean) {
        // Reports changes before the old values are cleared. Only keys present in other are
        // compared, so keys held only by this map are dropped without a callback.
        notifyChanges(this, other)
        properties.clear()
        other.properties.forEach { key, value ->
            properties[key] = value
            // With markDirty, every copied key is marked dirty, even if its value is unchanged.
            if (markDirty) {
                this.dirtyKeys.add(key)
                this.dirty = true
            }
        }
        if (!markDirty) {
            resetDirty()
        }
    }

    fun setProperty(key: Int, value: Any?, notifyListener: Boolean = true) {
        putProperty(key, value, notifyListener)
    }

    @Synchronized
    fun clearDirtyKeys() {
        // Leaves the dirty flag set; resetDirty clears both.
        dirtyKeys.clear()
    }

    @Synchronized
    fun getDirtyKeys(): Set<Int> {
        // Returns a copy, so callers can iterate it while this map changes.
        return dirtyKeys.toSet()
    }

    @Synchronized
    fun hasDirtyKeys(): Boolean {
        return dirtyKeys.isNotEmpty()
    }

    fun getProperties(): SparseArrayCompat<Any> {
        // Returns the backing array itself. Writes through it bypass dirty tracking and the
        // listener.
        return properties
    }

    override fun equals(other: Any?): Boolean {
        return equalsExcluding(other, null)
    }

    fun equalsExcluding(other: Any?, excludedKeys: Set<Int>?): Boolean {
        if (this === other) return true
        if (other !is AnnotationPropertyMap) return false

        // Sizes are compared before exclusions apply, so an excluded key present on one side only
        // still makes the maps unequal.
        if (properties.size() != other.properties.size()) return false

        // Compare each property
        properties.forEach { key, val1 ->
            if ((excludedKeys == null || !excludedKeys.contains(key)) &&
                val1 !== other.properties[key] && val1 != other.properties[key]
            ) {
                return false
            }
        }

        return true
    }

    @Synchronized
    fun isDirty(): Boolean {
        return dirty
    }

    override fun hashCode(): Int {
        var result = 0
        // SparseArrayCompat iterates in ascending key order, so equal maps hash equally. For
        // example, key 2 with a value hashing to 5 gives 37*0+2 = 2, then 37*2+5 = 79.
        properties.forEach { key, value ->
            result = 37 * result + key
            result = 37 * result + value.hashCode()
        }
        return result
    }

    override fun toString(): String {
        return "AnnotationPropertyMap{${describeProperties()}}"
    }

    private fun describeProperties(): String {
        properties.size()
        return properties.toString()
    }

    @Synchronized
    fun resetDirty() {
        clearDirtyKeys()
        dirty = false
    }

    private fun notifyChanges(
        oldMap: AnnotationPropertyMap,
        newMap: AnnotationPropertyMap
    ) {
        if (silent) {
            // In silent mode, we don't notify the listener.
            return
        }
        listener?.let { listener ->
            newMap.properties.forEach { key, value ->
                val oldValue = oldMap.properties[key]
                if (oldValue != value) {
                    listener.onPropertyChanged(key, oldValue, value)
                }
            }
        }
    }

    /**
     * Interface for listening to property changes.
     */
    interface PropertyChangeListener {
        fun onPropertyChanged(propertyKey: Int, oldValue: Any?, newValue: Any?)
    }

    companion object
}
