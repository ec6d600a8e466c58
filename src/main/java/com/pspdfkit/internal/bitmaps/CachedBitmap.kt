/*
 * Keeps a ManagedBitmap retained for as long as the cache holds it, together with a hash of the
 * render options it was drawn with. The cache uses that hash to decide whether a stored bitmap can
 * serve a later request.
 */
package com.pspdfkit.internal.bitmaps

import android.graphics.Bitmap
import com.pspdfkit.internal.rendering.options.PageRenderOptions
import com.pspdfkit.internal.utilities.bitmap.ManagedBitmap

/** A retained bitmap together with the hash of the render options it was rendered with. */
internal class CachedBitmap(managedBitmap: ManagedBitmap, renderOptions: PageRenderOptions) {
    private val managedBitmap = managedBitmap
    private val optionsHash: Int

    init {
        this.managedBitmap.retain()
        this.optionsHash = optionsHash(renderOptions)
    }

    val bitmap: Bitmap
        get() = managedBitmap.bitmap

    /**
     * Only the hashes are compared, so any options that hash to the stored value count as a match.
     */
    fun matches(renderOptions: PageRenderOptions): Boolean {
        return optionsHash(renderOptions) == this.optionsHash
    }

    fun getManagedBitmap(): ManagedBitmap {
        return managedBitmap
    }
}
