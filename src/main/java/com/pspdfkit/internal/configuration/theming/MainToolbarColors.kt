/*
 * Resolves the main toolbar colors and popup theme from the main toolbar style, and the activity
 * title overlay color from a separate overlay style, all once at construction.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import com.pspdfkit.R

internal class MainToolbarColors(private val context: Context) {

    @get:ColorInt
    val backgroundColor: Int

    @get:StyleRes
    val toolbarPopupTheme: Int

    @get:ColorInt
    val textColor: Int

    @get:ColorInt
    val activityTitleOverlayColor: Int

    init {
        val typedArray = ToolbarStyleAttributes.getMainToolbarAttributes(context)
        // Lookup order is the style value, then the theme's colorPrimary, then the library color
        // resource.
        backgroundColor = StyleColorResolver.resolveColorFromThemeOrDefault(
            typedArray,
            context,
            R.styleable.pspdf__MainToolbar_pspdf__backgroundColor,
            androidx.appcompat.R.attr.colorPrimary,
            R.color.pspdf__color
        )
        textColor = StyleColorResolver.resolveColorOrResource(
            typedArray,
            context,
            R.styleable.pspdf__MainToolbar_pspdf__textColor,
            R.color.pspdf__color_white
        )
        // When the style leaves the popup theme unset, the light AppCompat overlay is used.
        toolbarPopupTheme = typedArray
            .getResourceId(R.styleable.pspdf__MainToolbar_pspdf__toolbarPopupTheme, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light)
        // Each TypedArray is read fully and recycled before the next one is obtained.
        typedArray.recycle()
        val overlayAttrs = ToolbarStyleAttributes.getPdfActivityOverlayAttributes(context)
        activityTitleOverlayColor =
            StyleColorResolver.resolveColorOrResource(
                overlayAttrs, context, R.styleable.pspdf__PdfActivityOverlay_pspdf__activityTitleOverlayColor, R.color.pspdf__color_white
            )
        overlayAttrs.recycle()
    }
}
