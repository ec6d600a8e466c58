/*
 * Builds note annotation configurations, always for AnnotationTool.NOTE, supporting only colour
 * and note icon. build() validates the collected properties and returns them wrapped in
 * NoteAnnotationConfigImpl.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationProperty
import com.pspdfkit.annotations.configuration.NoteAnnotationConfiguration
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

internal class NoteAnnotationConfigurationBuilder(context: Context) : AnnotationConfigBuilder<NoteAnnotationConfiguration.Builder>(context, AnnotationTool.NOTE,
    AnnotationProperty.COLOR,AnnotationProperty.NOTE_ICON), NoteAnnotationConfiguration.Builder {

    override fun build(): NoteAnnotationConfiguration {
        // Checks run before the impl is constructed, so it is built only from validated
        // properties.
        validate()
        return NoteAnnotationConfigImpl(properties)
    }
}
