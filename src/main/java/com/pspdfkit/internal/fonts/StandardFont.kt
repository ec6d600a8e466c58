/*
 * Closed set of three built-in fonts, each pairing a font name with a drawable resource; fromName
 * maps a name to one of them by comparing names without regard to case.
 */
package com.pspdfkit.internal.fonts

import androidx.annotation.DrawableRes
import com.pspdfkit.R
import com.pspdfkit.ui.fonts.Font

/**
 * A standard font with an icon drawable that can be looked up by its name.
 */
internal sealed class StandardFont(
    fontName: String,
    @DrawableRes val fontDrawable: Int,
) : Font(fontName) {

    object CourierFont : StandardFont("Courier", R.drawable.pspdf__ic_font_courier)
    object HelveticaFont : StandardFont("Helvetica", R.drawable.pspdf__ic_font_helvetica)
    object TimesFont : StandardFont("Times", R.drawable.pspdf__ic_font_times)

    /**
     * Compares with this font's name, ignoring case, so "helvetica" and "HELVETICA" both match
     * Helvetica.
     */
    fun matchesName(name: String): Boolean = name.equals(this.name, ignoreCase = true)

    companion object {
        /**
         * Checks Helvetica, then Courier, then Times; any other name returns null.
         */
        fun fromName(fontName: String): StandardFont? =
            if (HelveticaFont.matchesName(fontName)) {
                HelveticaFont
            } else if (CourierFont.matchesName(fontName)) {
                CourierFont
            } else if (TimesFont.matchesName(fontName)) {
                TimesFont
            } else {
                null
            }
    }
}
