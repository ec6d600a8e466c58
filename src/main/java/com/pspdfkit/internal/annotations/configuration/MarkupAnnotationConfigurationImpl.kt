/*
 * Markup annotation configuration whose only state is the AnnotationProperties passed to
 * AnnotationConfiguration2.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.MarkupAnnotationConfiguration

internal class MarkupAnnotationConfigurationImpl constructor(properties: AnnotationProperties) : AnnotationConfiguration2(properties), MarkupAnnotationConfiguration
