package com.pspdfkit.internal.bookmarks

import android.graphics.Bitmap
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.utils.Size
import io.reactivex.rxjava3.core.Single

/**
 * Provides the information needed to display a bookmark in the bookmark list.
 */
internal interface BookmarkThumbnailProvider {
    /**
     * Retrieves the title for the given bookmark.
     */
    fun getTitle(bookmark: Bookmark): String

    /**
     * Retrieves the page label for the given bookmark.
     */
    fun getPageLabel(bookmark: Bookmark): String

    /**
     * Retrieves the page thumbnail for the given bookmark.
     */
    fun getThumbnail(bookmark: Bookmark): Single<Bitmap?>

    /**
     * Retrieves the page thumbnail for the given bookmark at the given size.
     */
    fun getThumbnail(bookmark: Bookmark, thumbnailSize: Size): Single<Bitmap?>
}
