/*
 * Builds markup annotation configurations for the tool the caller passes in, supporting only
 * colour, note and alpha. build() validates the gathered properties, then wraps them in
 * MarkupAnnotationConfigurationImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.MarkupAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class MarkupAnnotationConfigurationBuilder(context: Context, annotationTool: AnnotationTool) : AnnotationConfigBuilder<MarkupAnnotationConfiguration.Builder>(context, annotationTool,
    AnnotationProperty.COLOR, AnnotationProperty.ANNOTATION_NOTE,
    AnnotationProperty.ANNOTATION_ALPHA), MarkupAnnotationConfiguration.Builder {
    override fun build(): MarkupAnnotationConfiguration {
        validate()
        // The impl receives the builder's properties object itself rather than a copy made here.
        return MarkupAnnotationConfigurationImpl(properties)
    }
}
