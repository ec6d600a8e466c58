/*
 * Stamp annotation configuration holding the properties and picker items built by
 * StampAnnotationConfigBuilder.
 */
package com.pspdfkit.internal.annotations.configuration

import com.pspdfkit.annotations.configuration.StampAnnotationConfiguration

internal class StampAnnotationConfigImpl(properties: AnnotationProperties)
    : AnnotationConfiguration2(properties),
        StampAnnotationConfiguration
