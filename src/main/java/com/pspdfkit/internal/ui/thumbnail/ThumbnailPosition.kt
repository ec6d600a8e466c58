/*
 * Records one placed thumbnail: its page index, x offset and size.
 */
package com.pspdfkit.internal.ui.thumbnail

import com.pspdfkit.utils.Size

internal data class ThumbnailPosition(
    val pageIndex: Int,
    val thumbnailPositionX: Int,
    val thumbnailSize: Size,
)
