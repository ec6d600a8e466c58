/*
 * Formats measurement values as text with at most five fraction digits, rounding half up, and
 * lists the annotation types that carry measurements.
 */
package com.pspdfkit.internal.utilities.measurements

import com.pspdfkit.annotations.AnnotationType
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.EnumSet

internal object MeasurementFormatter {

    /** List of all measurable annotation types.  */
    val measurableAnnotationTypes: EnumSet<AnnotationType> =
        EnumSet.of(
            AnnotationType.LINE,
            AnnotationType.POLYLINE,
            AnnotationType.POLYGON,
            AnnotationType.CIRCLE,
            AnnotationType.SQUARE
        )

    /**
     * Trailing zeros are dropped, so 2.50 prints as 2.5 and 3.0 as 3.
     */
    private val decimalFormat = DecimalFormat("#.#####")

    init {
        with(decimalFormat) {
            roundingMode = RoundingMode.HALF_UP
        }
    }

    @JvmStatic
    fun formatValue(value: Float): String = decimalFormat.format(value)
}
