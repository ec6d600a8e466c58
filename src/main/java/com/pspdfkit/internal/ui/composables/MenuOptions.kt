/*
 * Decides whether a PdfActivity menu option is enabled by combining the licensed feature set,
 * flags on this configuration and MenuOptionHelper checks.
 */
package com.pspdfkit.internal.ui.composables

import android.content.Context
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.utilities.MenuOptionHelper
import com.pspdfkit.ui.PdfActivity

fun PdfActivityConfiguration.isMenuOptionEnabled(
    menuOption: Int,
    context: Context
): Boolean {
    val featureSet = LicenseManager.getFeatures()
    // Each known option id maps to exactly one check, and any other id yields false.
    return when (menuOption) {
        // The two editing options are decided by the license feature set against the configuration
        // property, not by this receiver directly.
        PdfActivity.MENU_OPTION_EDIT_ANNOTATIONS -> featureSet.isAnnotationEditingEnabled(configuration)
        PdfActivity.MENU_OPTION_EDIT_CONTENT -> featureSet.isContentEditingEnabled(configuration)
        PdfActivity.MENU_OPTION_SIGNATURE -> MenuOptionHelper.isDocumentEditingSuitesFeatureRegistered(this, featureSet)
        PdfActivity.MENU_OPTION_OUTLINE -> MenuOptionHelper.isDocumentOutlineEnabled(this)
        // Reader view is the only check here that needs the context.
        PdfActivity.MENU_OPTION_READER_VIEW -> MenuOptionHelper.isReaderViewEnabled(
            this, context
        )
        PdfActivity.MENU_OPTION_SEARCH -> isSearchEnabled
        PdfActivity.MENU_OPTION_SETTINGS -> isSettingsItemEnabled
        PdfActivity.MENU_OPTION_SHARE -> MenuOptionHelper.isShareEnabled(this)
        PdfActivity.MENU_OPTION_THUMBNAIL_GRID -> isThumbnailGridEnabled
        PdfActivity.MENU_OPTION_DOCUMENT_INFO -> MenuOptionHelper.isDocumentInfoEnabled(this)
        else -> false
    }
}
