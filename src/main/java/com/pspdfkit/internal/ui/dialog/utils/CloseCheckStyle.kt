package com.pspdfkit.internal.ui.dialog.utils

import com.pspdfkit.R

/**
 * Close dialog button style that shows a check mark icon.
 */
internal class CloseCheckStyle(parentStyle: DialogStyle.Style) : CloseStyle(parentStyle) {
    /**
     * Only the close icon differs from CloseStyle; all other styling is inherited.
     */
    override fun getCloseButtonIcon(): Int = R.drawable.pspdf__ic_check
}
