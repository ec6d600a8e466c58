/*
 * Note annotation configuration that stores the given properties through the shared
 * AnnotationConfiguration2 base.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.NoteAnnotationConfiguration

internal class NoteAnnotationConfigImpl internal constructor(
    properties: AnnotationProperties
) : AnnotationConfiguration2(properties), NoteAnnotationConfiguration
