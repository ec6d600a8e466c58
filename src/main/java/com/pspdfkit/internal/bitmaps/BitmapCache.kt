/*
 * Caches rendered page bitmaps in an LRU map with one entry per document uid and page index. put
 * wraps each bitmap in a CachedBitmap, which retains it. get hands it back only when the stored
 * render-options hash equals that of the requested options. Whenever an entry leaves through
 * eviction, removal, replacement or clear, entryRemoved releases its managed bitmap. The size
 * passed in counts entries, because sizeOf is not overridden.
 */
package com.pspdfkit.internal.bitmaps

import android.graphics.Bitmap
import androidx.annotation.IntRange
import androidx.collection.LruCache
import com.pspdfkit.internal.rendering.options.PageRenderOptions
import com.pspdfkit.internal.utilities.bitmap.ManagedBitmap
import java.util.Locale

internal class BitmapCache(cacheSize: Int = 10) {
    private val cache = BitmapLruCache(cacheSize)

    fun put(renderOptions: PageRenderOptions, bitmap: ManagedBitmap) {
        // Putting a key that is already present replaces the old entry, and entryRemoved then
        // releases the old bitmap.
        cache.put(
            createKey(renderOptions.documentModel.documentUid, renderOptions.pageIndex),
            CachedBitmap(bitmap, renderOptions),
        )
    }

    fun get(renderOptions: PageRenderOptions): Bitmap? {
        val cachedBitmap = cache.get(createKey(renderOptions.documentModel.documentUid, renderOptions.pageIndex))
            ?: return null

        // The options check and the return both run while holding the Bitmap object's monitor.
        synchronized(cachedBitmap.bitmap) {
            return if (cachedBitmap.matches(renderOptions)) {
                cachedBitmap.bitmap
            } else {
                null
            }
        }
    }

    fun clear() {
        cache.evictAll()
    }

    private fun createKey(documentUid: String, @IntRange(from = 0) pageIndex: Int): String {
        // For uid "abc" and page 3 the key is "d[abc]p[3]", so every render of that page shares
        // one slot.
        return String.format(Locale.getDefault(), "d[%s]p[%d]", documentUid, pageIndex)
    }

    fun removePage(documentUid: String, pageIndex: Int) {
        cache.remove(createKey(documentUid, pageIndex))
    }

    /** Releases the managed bitmap of every entry that leaves the cache. */
    private class BitmapLruCache(maxSize: Int) : LruCache<String, CachedBitmap>(maxSize) {
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: CachedBitmap, newValue: CachedBitmap?) {
            super.entryRemoved(evicted, key, oldValue, newValue)
            // This release balances the retain in CachedBitmap's init block.
            oldValue.getManagedBitmap().release()
        }
    }
}
