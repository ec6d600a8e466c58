/*
 * Builder shared by shape tools. The caller passes the tool, and every shape tool gets the same
 * supported properties: color, thickness, border style, fill color, note and alpha.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.ShapeAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class ShapeAnnotationConfigBuilder(context: Context, annotationTool: AnnotationTool)
    : AnnotationConfigBuilder<ShapeAnnotationConfiguration.Builder>(
    context,
    annotationTool,
    AnnotationProperty.COLOR,
    AnnotationProperty.THICKNESS,
    AnnotationProperty.BORDER_STYLE,
    AnnotationProperty.FILL_COLOR,
    AnnotationProperty.ANNOTATION_NOTE,
    AnnotationProperty.ANNOTATION_ALPHA
), ShapeAnnotationConfiguration.Builder {

    override fun build(): ShapeAnnotationConfiguration {
        // verify() runs before the properties are wrapped, as in the other context-based builders.
        verify()
        return ShapeAnnotationConfigImpl(properties)
    }
}
