/*
 * Redaction annotation configuration that stores the properties collected by
 * RedactionAnnotationConfigBuilder through AnnotationConfiguration2.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.RedactionAnnotationConfiguration

internal class RedactionAnnotationConfigImpl internal constructor(
    properties: AnnotationProperties
) : AnnotationConfiguration2(properties), RedactionAnnotationConfiguration
