/*
 * Line annotation configuration whose only state is the AnnotationProperties passed to
 * AnnotationConfiguration2.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.LineAnnotationConfiguration

internal class LineAnnotationConfigurationImpl : LineAnnotationConfiguration, AnnotationConfiguration2 {
    constructor(properties: AnnotationProperties) : super(properties)
}
