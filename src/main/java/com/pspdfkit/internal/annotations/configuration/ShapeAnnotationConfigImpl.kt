/*
 * Shape annotation configuration holding the properties built by ShapeAnnotationConfigBuilder.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.ShapeAnnotationConfiguration

internal class ShapeAnnotationConfigImpl(properties: AnnotationProperties)
    : AnnotationConfiguration2(properties), ShapeAnnotationConfiguration
