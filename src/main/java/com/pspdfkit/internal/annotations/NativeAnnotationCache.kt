package com.pspdfkit.internal.annotations

import com.pspdfkit.internal.jni.NativeAnnotation
import com.pspdfkit.internal.jni.NativeAnnotationManager

/**
 * Cache mechanism for native annotations.
 */
interface NativeAnnotationCache {
    /**
     * Wraps the given native annotation in a NativeAnnotationHolder and adds it to the cache.
     */
    fun wrap(
        nativeAnnotation: NativeAnnotation,
        nativeAnnotationManager: NativeAnnotationManager,
    ): NativeAnnotationHolder

    /**
     * Provides access to the native object referenced by the given holder.
     */
    fun unwrap(nativeAnnotationHolder: NativeAnnotationHolder): NativeAnnotation?

    /**
     * Removes the given holder from the cache.
     */
    fun remove(nativeAnnotationHolder: NativeAnnotationHolder)

    /**
     * Clears the cache.
     */
    fun clear()

    companion object {
        /**
         * Creates a new cache instance.
         *
         * @param cacheSize The max number of entries in the cache.
         */
        @JvmStatic
        fun create(cacheSize: Int): NativeAnnotationCache {
            // Backed by an LRU cache. cacheSize must be positive. Once the cache is full, the
            // least recently used entry is dropped, and unwrap then returns null for its holder.
            return LruNativeAnnotationCache(cacheSize)
        }
    }
}
