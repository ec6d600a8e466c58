/*
 * Area measurement configuration whose only state is the AnnotationProperties passed to
 * AnnotationConfiguration2.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.MeasurementAreaAnnotationConfiguration

internal class MeasurementAreaAnnotationConfigurationImpl(properties: AnnotationProperties) : AnnotationConfiguration2(properties), MeasurementAreaAnnotationConfiguration
