/*
 * Immutable snapshot of the document-info screen: its sections, read-only and editing flags,
 * theme, and whether the last save failed.
 */
package com.pspdfkit.internal.documentinfo

import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoSection

internal data class DocumentInfoState(
    val isReadOnly: Boolean = false,
    val items: List<DocumentInfoSection> = listOf(),
    val isInEditingMode: Boolean = false,
    val themeConfiguration: OutlineViewStyle? = null,
    val savedFailed: Boolean = false,
)
