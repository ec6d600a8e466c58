package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import androidx.annotation.StyleRes
import com.pspdfkit.R

/**
 * This is a simple class that encapsulates getting style attributes for the toolbar
 *
 */
internal object ToolbarStyleAttributes {

    /**
     * Get style attributes for the main toolbar.
     *
     * @param context the context to get the attributes from
     * @return the attributes found, either from the current style or, if not found, from the default style
     */
    fun getMainToolbarAttributes(context: Context): TypedArray {
        // The caller owns the returned TypedArray and must recycle it.
        return obtainMainToolbarAttributes(context)
    }

    /**
     * The caller owns the returned TypedArray and must recycle it.
     */
    fun getPdfActivityOverlayAttributes(context: Context): TypedArray {
        return obtainPdfActivityOverlayAttributes(context)
    }

    /**
     * Get style attributes for the main toolbar.
     *
     * @param context the context to get the attributes from
     * @return the attributes found, either from the current style or, if not found, from the default style
     */
    private fun obtainMainToolbarAttributes(context: Context): TypedArray {
        return context.theme.obtainStyledAttributes(null, R.styleable.pspdf__MainToolbar, R.attr.pspdf__mainToolbarStyle, R.style.PSPDFKit_MainToolbar)
    }

    private fun obtainPdfActivityOverlayAttributes(context: Context): TypedArray {
        // defStyleRes 0 gives no built-in fallback style. If the theme does not set
        // pspdf__PdfActivityOverlayStyle, no attribute has a value and callers' defaults apply.
        return context.theme.obtainStyledAttributes(null, R.styleable.pspdf__PdfActivityOverlay, R.attr.pspdf__PdfActivityOverlayStyle, 0)
    }

    /** Looks up ID of theme used for the main toolbar. */
    @StyleRes
    fun getMainToolbarThemeResId(context: Context): Int {
        val typedArray = obtainMainToolbarAttributes(context)
        // The default is the dark action bar overlay, while the popup theme defaults to the light
        // overlay.
        val themeResId = typedArray.getResourceId(
                R.styleable.pspdf__MainToolbar_pspdf__toolbarTheme,
                androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar
        )
        typedArray.recycle()
        return themeResId
    }
}
