/*
 * Reads the four content-editing text block frame colors once from the theme's content-editing
 * style. The normal frames fall back to the theme's colorPrimary, and the inverted-mode frames
 * fall back to inverted copies of those normal frames.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import androidx.annotation.ColorInt
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.ColorAttributes
import com.pspdfkit.internal.utilities.GraphicsUtils

internal class ContentEditingColors(context: Context) {

    @get:ColorInt
    val textBlockFrameColor: Int

    @get:ColorInt
    val editedTextBlockFrameColor: Int

    @get:ColorInt
    val textBlockFrameColorInvertedMode: Int

    @get:ColorInt
    val editedTextBlockFrameColorInvertedMode: Int

    init {
        // Parse the XML attributes.
        val typedArray = context.theme.obtainStyledAttributes(
            null,
            R.styleable.pspdf__ContentEditing,
            R.attr.pspdf__contentEditingStyle,
            R.style.PSPDFKit_ContentEditing
        )

        // Both normal frame colors share the same colorPrimary fallback, so a theme that styles
        // neither draws edited and unedited blocks alike.
        textBlockFrameColor = typedArray.getColor(
            R.styleable.pspdf__ContentEditing_pspdf__textBlockFrameColor,
            ColorAttributes.getThemeColor(context, R.attr.colorPrimary)
        )
        editedTextBlockFrameColor = typedArray.getColor(
            R.styleable.pspdf__ContentEditing_pspdf__editedTextBlockFrameColor,
            ColorAttributes.getThemeColor(context, R.attr.colorPrimary)
        )
        // Must run after the normal colors are assigned, because their inverses are the defaults
        // here; the inverted defaults follow whatever the style resolved above.
        textBlockFrameColorInvertedMode = typedArray.getColor(
            R.styleable.pspdf__ContentEditing_pspdf__textBlockFrameColorInvertedMode,
            GraphicsUtils.invertColor(textBlockFrameColor)
        )
        editedTextBlockFrameColorInvertedMode = typedArray.getColor(
            R.styleable.pspdf__ContentEditing_pspdf__editedTextBlockFrameColorInvertedMode,
            GraphicsUtils.invertColor(editedTextBlockFrameColor)
        )

        typedArray.recycle()
    }
}
