/*
 * Builds area measurement configurations, always tied to AnnotationTool.LINE, supporting colour,
 * thickness, alpha, scale, precision, border style and fill colour but not line ends. build()
 * fills in a default measurement value when it is absent, validates, then wraps the properties in
 * MeasurementAreaAnnotationConfigurationImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.MeasurementAreaAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class MeasurementAreaAnnotationConfigurationBuilder(context: Context) : AnnotationConfigBuilder<MeasurementAreaAnnotationConfiguration.Builder>(context, AnnotationTool.LINE,
    AnnotationProperty.COLOR,
    AnnotationProperty.THICKNESS,
    AnnotationProperty.ANNOTATION_ALPHA,
    AnnotationProperty.SCALE,
    AnnotationProperty.MEASUREMENT_PRECISION,
    AnnotationProperty.BORDER_STYLE,
    AnnotationProperty.FILL_COLOR), MeasurementAreaAnnotationConfiguration.Builder {

    public override fun build(): MeasurementAreaAnnotationConfiguration {
        // The test is for null, so a caller's value such as 0 is kept and only a missing value is
        // replaced.
        if (properties.get(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE) == null) {
            // Fall back to a value of 20 when none has been set.
            properties.set(AnnotationPropertyKey.DEFAULT_MEASUREMENT_VALUE, 20f)
        }

        // The default is stored before validation, so validate() sees the completed property set.
        validate()
        return MeasurementAreaAnnotationConfigurationImpl(properties)
    }
}
