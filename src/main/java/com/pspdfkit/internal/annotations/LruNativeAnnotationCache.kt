/*
 * Stores native annotations in an LRU map keyed by the id of the CachedNativeAnnotationHolder that
 * wrap creates for each one, and unwrap and remove look entries up by that same id while clear
 * evicts everything. Once the number of entries exceeds cacheSize, the least recently used
 * annotation is dropped, and unwrap then returns null for its holder.
 */
package com.pspdfkit.internal.annotations

import androidx.collection.LruCache
import com.pspdfkit.internal.jni.NativeAnnotation
import com.pspdfkit.internal.jni.NativeAnnotationManager

internal class LruNativeAnnotationCache(cacheSize: Int) : NativeAnnotationCache {

    private val cache = LruCache<Long, NativeAnnotation>(cacheSize)

    override fun wrap(
        nativeAnnotation: NativeAnnotation,
        nativeAnnotationManager: NativeAnnotationManager,
    ): NativeAnnotationHolder {
        val nativeAnnotationHolder = CachedNativeAnnotationHolder(this, nativeAnnotationManager, nativeAnnotation)
        cache.put(nativeAnnotationHolder.id, nativeAnnotation)
        return nativeAnnotationHolder
    }

    override fun unwrap(nativeAnnotationHolder: NativeAnnotationHolder): NativeAnnotation? {
        // Holders of any other type fail here and in keyOf with an IllegalStateException.
        check(nativeAnnotationHolder is CachedNativeAnnotationHolder) { "Unsupported implementation for NativeAnnotationHolder." }
        return cache[keyOf(nativeAnnotationHolder)]
    }

    private fun keyOf(nativeAnnotationHolder: NativeAnnotationHolder): Long {
        check(nativeAnnotationHolder is CachedNativeAnnotationHolder) { "Unsupported implementation for NativeAnnotationHolder." }
        return nativeAnnotationHolder.id
    }

    override fun remove(nativeAnnotationHolder: NativeAnnotationHolder) {
        cache.remove(keyOf(nativeAnnotationHolder))
    }

    override fun clear() {
        cache.evictAll()
    }
}
