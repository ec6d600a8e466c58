/*
 * Resolves the contextual toolbar's colors once, at construction, from its styled attributes
 * through StyleColorResolver. Each color tries the style value first, then either a theme
 * attribute or a color resource. When no theme is available, every color comes straight from
 * library color resources instead. Only iconsColorActivated has a setter, and it is private.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pspdfkit.R

internal class ContextualToolbarColors(private val context: Context) {

    @get:ColorInt
    val backgroundColor: Int

    @get:ColorInt
    val borderColor: Int

    @get:ColorInt
    val submenuBackgroundColor: Int

    @get:ColorInt
    val submenuBorderColor: Int

    @get:ColorInt
    val iconsColor: Int

    @get:ColorInt
    var iconsColorActivated: Int
        private set

    @get:ColorInt
    val alternateBackgroundColor: Int

    init {
        // The safe call yields null when the context has no theme, and that selects the
        // resource-only branch below.
        val a = context.theme?.obtainStyledAttributes(
            null,
            R.styleable.pspdf__ContextualToolbar,
            R.attr.pspdf__contextualToolbarStyle,
            R.style.PSPDFKit_ContextualToolbar
        )

        if (a != null) {
            // Background and border fall back to the theme's colorPrimaryDark and the submenu
            // colors to colorPrimary; each ends at a library color resource if the theme lacks
            // that attribute.
            backgroundColor = StyleColorResolver.resolveColorFromThemeOrDefault(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__backgroundColor, androidx.appcompat.R.attr.colorPrimaryDark, R.color.pspdf__color_dark)
            borderColor = StyleColorResolver.resolveColorFromThemeOrDefault(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__borderColor, androidx.appcompat.R.attr.colorPrimaryDark, R.color.pspdf__color_dark)
            submenuBackgroundColor = StyleColorResolver.resolveColorFromThemeOrDefault(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__submenuBackgroundColor, androidx.appcompat.R.attr.colorPrimary, R.color.pspdf__color)
            submenuBorderColor = StyleColorResolver.resolveColorFromThemeOrDefault(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__submenuBorderColor, androidx.appcompat.R.attr.colorPrimary, R.color.pspdf__color)
            // Icon and alternate background colors skip the theme attribute step and go straight
            // from the style value to the resource.
            iconsColor = StyleColorResolver.resolveColorOrResource(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__iconsColor, R.color.pspdf__color_white)
            iconsColorActivated = StyleColorResolver.resolveColorOrResource(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__iconsColorActivated, R.color.pspdf__color_white)
            alternateBackgroundColor = StyleColorResolver.resolveColorOrResource(a, context, R.styleable.pspdf__ContextualToolbar_pspdf__alternateBackgroundColor, R.color.pspdf__gray_10)
            // Recycled only after every read, since a recycled TypedArray can no longer be
            // queried.
            a.recycle()
        } else {
            backgroundColor = ContextCompat.getColor(context, R.color.pspdf__color_dark)
            // In this branch the border colors mirror their backgrounds, unlike the styled branch,
            // where each can be set separately.
            borderColor = backgroundColor
            submenuBackgroundColor = ContextCompat.getColor(context, R.color.pspdf__color)
            submenuBorderColor = submenuBackgroundColor
            iconsColor = ContextCompat.getColor(context, R.color.pspdf__color_white)
            iconsColorActivated = ContextCompat.getColor(context, R.color.pspdf__color_white)
            alternateBackgroundColor = ContextCompat.getColor(context, R.color.pspdf__gray_10)
        }
    }
}
