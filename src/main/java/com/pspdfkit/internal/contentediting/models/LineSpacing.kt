package com.pspdfkit.internal.contentediting.models

import kotlinx.serialization.Serializable

/** Line spacing with a bottom and a top value. */
@Serializable
internal class LineSpacing(
    val bottom: Float,
    val top: Float,
)
