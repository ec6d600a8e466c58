/*
 * Builds distance measurement configurations on AnnotationTool.LINE, supporting colour, thickness,
 * border style, alpha, scale, precision, line ends and line end fill, with no fill colour. build()
 * supplies a default measurement value when none is present, validates the properties and returns
 * them wrapped in MeasurementDistanceAnnotationConfigurationImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.MeasurementDistanceAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class MeasurementDistanceAnnotationConfigurationBuilder(context: Context) : AnnotationConfigBuilder<MeasurementDistanceAnnotationConfiguration.Builder>(context, AnnotationTool.LINE,
    AnnotationProperty.COLOR,
    AnnotationProperty.THICKNESS,
    AnnotationProperty.BORDER_STYLE,
    AnnotationProperty.ANNOTATION_ALPHA,
    AnnotationProperty.SCALE,
    AnnotationProperty.MEASUREMENT_PRECISION,
    AnnotationProperty.LINE_ENDS,
    AnnotationProperty.LINE_ENDS_FILL_COLOR), MeasurementDistanceAnnotationConfiguration.Builder {

    public override fun build(): MeasurementDistanceAnnotationConfiguration {
        // Only an unset value triggers the fallback; a value the caller set, even 0, passes
        // through unchanged.
        if (properties.get(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE) == null) {
            // Fall back to a value of 20 when none has been set.
            properties.set(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE, 20f)
        }

        // Runs after the default is written so that validation checks the final properties.
        validate()
        return MeasurementDistanceAnnotationConfigurationImpl(properties)
    }
}
