/*
 * Reads the measurement tool's value popup color and scale list colors from the measurement tools
 * style, each defaulting to a library color resource.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pspdfkit.R

internal class MeasurementToolColors(private val context: Context) {

    @ColorInt
    val valuePopupBackgroundColor: Int

    @ColorInt
    val scaleListItemBackgroundColor: Int

    @ColorInt
    val scaleListItemCheckColor: Int

    /**
     * Declared before init, so Kotlin initializes it first and the init block can read the colors
     * from it.
     */
    private val styledAttributes: TypedArray = context.theme.obtainStyledAttributes(
        null,
        R.styleable.pspdf__MeasurementTool,
        R.attr.pspdf__measurementToolsStyle,
        R.style.PSPDFKit_MeasurementTools
    )

    init {
        // getColor returns the resource color passed as its default when the style leaves this
        // attribute unset.
        valuePopupBackgroundColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__measurementValuePopupBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__measurement_popup_value_background)
        )

        scaleListItemBackgroundColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__scaleListItemBackgroundColor,
            ContextCompat.getColor(context, R.color.pspdf__color_white)
        )

        scaleListItemCheckColor = styledAttributes.getColor(
            R.styleable.pspdf__MeasurementTool_pspdf__scaleListItemCheckColor,
            ContextCompat.getColor(context, R.color.pspdf__color_dark_blue)
        )

        // After this the property still references the recycled array, so nothing may read
        // styledAttributes once construction ends.
        styledAttributes.recycle()
    }
}
