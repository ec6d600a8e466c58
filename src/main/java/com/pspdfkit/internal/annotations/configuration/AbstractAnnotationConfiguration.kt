/*
 * Abstract base for annotation configurations whose subclasses supply the real configuration
 * through createConfiguration, building it for a given Android Context, while the base also
 * implements the AnnotationConfiguration interface itself.
 */
package com.pspdfkit.internal.annotations.configuration

import android.content.Context
import com.pspdfkit.annotations.configuration.AnnotationConfiguration
import com.pspdfkit.annotations.configuration.AnnotationProperty
import java.util.EnumSet

/**
 * The EnumSet returned by getSupportedProperties comes from java.util, so it only holds
 * AnnotationProperty values and keeps them in enum order.
 */
internal abstract class AbstractAnnotationConfiguration : AnnotationConfiguration {

    /**
     * Creates the actual configuration for the given context.
     */
    abstract fun createConfiguration(context: Context): AnnotationConfiguration

    override fun getSupportedProperties(): EnumSet<AnnotationProperty> {
        TODO()
    }
    
    override fun getForceDefaults(): Boolean {
        TODO()
    }

    override fun isZIndexEditingEnabled(): Boolean {
        TODO()
    }
}
