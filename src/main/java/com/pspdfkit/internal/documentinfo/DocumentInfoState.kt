package com.pspdfkit.internal.documentinfo

import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup

/**
 * Represents the state of the document info.
 * @param isReadOnly true if editing of document info is forbidden. Default true.
 * @param list List of document info group items.
 * @param isInEditingMode true if document info is being edited.
 * @param themeConfiguration Theme configuration of document info
 * @param savedFailed true if saving the document info failed.
 */
internal data class DocumentInfoState(
    val isReadOnly: Boolean = true,
    val list: List<DocumentInfoGroup> = emptyList(),
    val isInEditingMode: Boolean = false,
    val themeConfiguration: OutlineViewStyle? = null,
    val savedFailed: Boolean = false
)
