/*
 * Builds line annotation configurations for whatever AnnotationTool the caller passes in,
 * declaring to AnnotationConfigBuilder the supported colour, thickness, border style, line ends,
 * line end fill, note and alpha properties. build() checks the collected properties and wraps them
 * in LineAnnotationConfigurationImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.LineAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class LineAnnotationConfigurationBuilder(context: Context, annotationTool: AnnotationTool) : AnnotationConfigBuilder<LineAnnotationConfiguration.Builder>(context, annotationTool,
     AnnotationProperty.COLOR, AnnotationProperty.THICKNESS,
     AnnotationProperty.BORDER_STYLE, AnnotationProperty.LINE_ENDS,
     AnnotationProperty.LINE_ENDS_FILL_COLOR, AnnotationProperty.ANNOTATION_NOTE,
     AnnotationProperty.ANNOTATION_ALPHA), LineAnnotationConfiguration.Builder {

    override fun build(): LineAnnotationConfiguration {
        // Validation runs before the impl is constructed, so the configuration is only created
        // from properties that have been checked.
        validate()
        return LineAnnotationConfigurationImpl(properties)
    }
}
