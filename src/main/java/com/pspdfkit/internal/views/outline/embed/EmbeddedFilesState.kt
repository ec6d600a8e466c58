/*
 * Immutable snapshot the list renders; files start as an empty list, and theme starts null.
 */
package com.pspdfkit.internal.views.outline.embed

import com.pspdfkit.document.files.EmbeddedFile
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle

data class EmbeddedFilesState(
    val embeddedFiles: List<EmbeddedFile>? = listOf(),
    val themeConfiguration: OutlineViewStyle? = null,
)
