/*
 * Builder for the redaction tool's configuration. It registers the REDACTION tool with the
 * properties it supports: colors, fill and outline color, overlay text, repeat option and note.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.RedactionAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class RedactionAnnotationConfigBuilder(
    context: Context
) : AnnotationConfigBuilder<RedactionAnnotationConfiguration.Builder>(
    context, AnnotationTool.REDACTION,
    AnnotationProperty.COLOR,
    AnnotationProperty.FILL_COLOR,
    AnnotationProperty.OUTLINE_COLOR,
    AnnotationProperty.REPEAT_OVERLAY_TEXT,
    AnnotationProperty.OVERLAY_TEXT,
    AnnotationProperty.ANNOTATION_NOTE
), RedactionAnnotationConfiguration.Builder {

    override fun build(): RedactionAnnotationConfiguration {
        // verify() from the base builder runs first, so a RedactionAnnotationConfigImpl gets only
        // properties that passed the base checks.
        verify()
        return RedactionAnnotationConfigImpl(properties)
    }
}
