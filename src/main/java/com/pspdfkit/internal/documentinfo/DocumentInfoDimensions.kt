/*
 * Reads the document info layout sizes from dimension resources and converts them for Compose with
 * the supplied Density. Margins, spacing and icon sizes become Dp values, and text sizes become sp
 * values. Resources.getDimension returns pixels, so each value goes through one of these
 * conversions before the UI uses it.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import androidx.compose.ui.unit.Density
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.toDpFromFloat
import com.pspdfkit.internal.utilities.toSp

/**
 * Every property is computed eagerly in the constructor, so a new instance is needed to pick up
 * different resources or a different density.
 */
internal open class DocumentInfoDimensions(context: Context, density: Density) {
    val groupMarginTop = context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_top).toDpFromFloat(density)
    val groupMarginBottom = context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_bottom).toDpFromFloat(density)
    val groupMarginStart = context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_start).toDpFromFloat(density)
    val groupMarginEnd = context.resources.getDimension(R.dimen.pspdf__document_info_group_margin_end).toDpFromFloat(density)
    val groupTitleMarginBottom = context.resources.getDimension(R.dimen.pspdf__document_info_group_title_margin_bottom).toDpFromFloat(density)

    /**
     * Text sizes use toSp rather than toDpFromFloat, which keeps them in the scaled-pixel units
     * used for fonts.
     */
    val groupTitleTextSize = context.resources.getDimension(R.dimen.pspdf__document_info_group_title_text_size).toSp(density)
    val itemTitleTextSize = context.resources.getDimension(R.dimen.pspdf__document_info_item_title_text_size).toSp(density)
    val itemValueTextSize = context.resources.getDimension(R.dimen.pspdf__document_info_item_value_text_size).toSp(density)

    /**
     * The remaining spacing and icon sizes use the same pixel-to-Dp conversion as the margins
     * above.
     */
    val groupContentMarginStart =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_content_margin_start)
            .toDpFromFloat(density)
    val itemSpacing = context.resources.getDimension(R.dimen.pspdf__document_info_item_spacing)
        .toDpFromFloat(density)
    val groupIconSize = context.resources.getDimension(R.dimen.pspdf__document_info_group_icon_size)
        .toDpFromFloat(density)
    val itemTitleAndValueSpacing =
        context.resources.getDimension(R.dimen.pspdf__document_info_item_title_and_value_spacing)
            .toDpFromFloat(density)
    val groupIconMarginStart =
        context.resources.getDimension(R.dimen.pspdf__document_info_group_icon_margin_start)
            .toDpFromFloat(density)
}
