/*
 * Builds perimeter measurement configurations on AnnotationTool.LINE, supporting colour,
 * thickness, alpha, scale, precision, border style, line ends and line end fill but no fill
 * colour. build() adds a default measurement value if it is missing, validates, and wraps the
 * properties in MeasurementPerimeterAnnotationConfigurationImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.MeasurementPerimeterAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class MeasurementPerimeterAnnotationConfigurationBuilder(context: Context) : AnnotationConfigBuilder<MeasurementPerimeterAnnotationConfiguration.Builder>(
    context, AnnotationTool.LINE,
    AnnotationProperty.COLOR,
    AnnotationProperty.THICKNESS,
    AnnotationProperty.ANNOTATION_ALPHA,
    AnnotationProperty.SCALE,
    AnnotationProperty.MEASUREMENT_PRECISION,
    AnnotationProperty.BORDER_STYLE,
    AnnotationProperty.LINE_ENDS,
    AnnotationProperty.LINE_ENDS_FILL_COLOR), MeasurementPerimeterAnnotationConfiguration.Builder {

    public override fun build(): MeasurementPerimeterAnnotationConfiguration {
        // A null check rather than a zero check, so an explicit 0 from the caller survives and
        // only an absent value gets the fallback.
        if (properties.get(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE) == null) {
            // Fall back to a value of 20 when none has been set.
            properties.set(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE, 20f)
        }

        // Validation follows the default so it checks the property set the impl will receive.
        validate()
        return MeasurementPerimeterAnnotationConfigurationImpl(properties)
    }
}
