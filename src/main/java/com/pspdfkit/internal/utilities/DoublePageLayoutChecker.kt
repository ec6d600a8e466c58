package com.pspdfkit.internal.utilities

import android.content.Context
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.document.PdfDocument

/** Convenience class to check if a double page layout illusion should be used. */
internal object DoublePageLayoutChecker {

  /**
   * Returns `true` if a double page layout illusion should be used given the provided device,
   * document and configuration.
   */
  fun isDoublePageLayout(
    context: Context,
    document: PdfDocument?,
    configuration: PdfConfiguration
  ): Boolean {
    if (configuration.scrollMode === PageScrollMode.PER_PAGE) {
      val multiPagedDocument = document == null || document.pageCount > 1
      val doublePagedConfiguration = configuration.layoutMode === PageLayoutMode.DOUBLE
      val doublePagedOnTabletConfiguration =
        DeviceUtils.isLandscapeTablet(context) &&
          configuration.layoutMode === PageLayoutMode.AUTO

      if (multiPagedDocument && (doublePagedConfiguration || doublePagedOnTabletConfiguration)) {
        return true
      }
    }
    return false
  }
}
