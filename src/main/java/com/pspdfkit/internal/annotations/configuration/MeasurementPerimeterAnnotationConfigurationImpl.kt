/*
 * Perimeter measurement configuration whose only state is the AnnotationProperties passed on to
 * AnnotationConfiguration2.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.MeasurementPerimeterAnnotationConfiguration

internal class MeasurementPerimeterAnnotationConfigurationImpl(properties: AnnotationProperties) : AnnotationConfiguration2(properties), MeasurementPerimeterAnnotationConfiguration
