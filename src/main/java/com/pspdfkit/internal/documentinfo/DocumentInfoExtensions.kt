/*
 * Decides how document info groups and items are shown from DocumentInfoState and the group
 * contents: which theme icon a group gets, which items appear while editing, and whether a group
 * counts as empty.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import com.pspdfkit.R
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoGroup
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoItem
import com.pspdfkit.internal.ui.documentinfo.PageBindingItem
import com.pspdfkit.internal.utilities.ResourceStringUtils

/**
 * Leaves the icon unchanged when no theme configuration is set; SIZE and CHANGES get their own
 * icons, and any other group type gets the content icon.
 */
internal fun DocumentInfoGroup.applyThemeSize(documentInfoState: DocumentInfoState) {
    documentInfoState.themeConfiguration?.let {
        setIcon(
            when (type) {
                DocumentInfoGroup.GroupType.SIZE -> it.documentInfoSizeIcon
                DocumentInfoGroup.GroupType.CHANGES -> it.documentInfoChangesIcon
                else -> it.documentInfoContentIcon
            }
        )
    }
}

internal fun DocumentInfoItem.isItemVisible(state: DocumentInfoState): Boolean {
    // Outside editing mode every item is visible; in editing mode only editable items are.
    return !state.isInEditingMode || isEditable
}

internal fun DocumentInfoGroup.hasNoItemValues(context: Context, isInEditingMode: Boolean): Boolean {
    val hasValueWithoutKeywords =
        items.any {
            // A page binding item counts as a value only when its label differs from the
            // unknown-binding text; any other item counts when its label is non-empty.
            if (it is PageBindingItem) {
                it.getLabelValue(context) != ResourceStringUtils.getString(context, R.string.pspdf__page_binding_unknown)
            } else {
                it.getLabelValue(context).isNotEmpty()
            }
        }
    // While editing, the content group is never reported empty, whatever its values.
    return if (isInEditingMode && type === DocumentInfoGroup.GroupType.CONTENT) {
        // We show the content section while editing regardless of empty metadata.
        false
    } else {
        !hasValueWithoutKeywords
    }
}
