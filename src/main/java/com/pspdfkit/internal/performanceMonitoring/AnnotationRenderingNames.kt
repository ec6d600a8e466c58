package com.pspdfkit.internal.performanceMonitoring

import com.pspdfkit.annotations.AnnotationType

/**
 * Names follow annotation_rendering(<type name>), so each annotation type gets its own trace.
 */
internal object AnnotationRenderingNames {

    /**
     * Returns a standard name to be used with performance monitoring traces that monitor annotation rendering.
     */
    @JvmStatic
    fun annotationRenderingName(type: AnnotationType): String = "annotation_rendering(${type.name})"
}
