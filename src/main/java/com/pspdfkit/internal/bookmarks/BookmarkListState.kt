/*
 * Snapshot of what the bookmark list shows. BookmarkListViewModel replaces it with a copy on every
 * change. The defaults describe an empty list on page 0 with renaming and editing on and the add
 * button off.
 */
package com.pspdfkit.internal.bookmarks

import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle

internal data class BookmarkListState(
    val themeConfiguration: OutlineViewStyle? = null,
    val bookmarks: List<Bookmark> = listOf(),
    val currentPage: Int = 0,
    val bookmarkMetadataResolver: BookmarkThumbnailProvider? = null,
    val showPageLabels: Boolean = false,
    val addButtonEnabled: Boolean = false,
    val bookmarkRenamingEnabled: Boolean = true,
    val bookmarkEditingEnabled: Boolean = true,
    val dirtyPages: MutableSet<Int> = mutableSetOf(),
    val isParentVisible: Boolean = false,
    val addedBookmark: Bookmark? = null,
)
