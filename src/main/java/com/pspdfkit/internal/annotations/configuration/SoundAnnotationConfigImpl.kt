/*
 * Sound annotation configuration that keeps the properties set on SoundAnnotationConfigBuilder.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.SoundAnnotationConfiguration

internal class SoundAnnotationConfigImpl internal constructor(properties: AnnotationProperties)
    : AnnotationConfiguration2(properties), SoundAnnotationConfiguration
