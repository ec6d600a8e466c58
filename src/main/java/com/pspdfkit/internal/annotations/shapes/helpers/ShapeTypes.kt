package com.pspdfkit.internal.annotations.shapes.helpers

import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.ui.special_mode.controller.AnnotationTool

/**
 * Tells if [AnnotationType]() is linear type
 *
 * @param type AnnotationType assigned
 *
 * @return true, if given type is [AnnotationType].LINE, [AnnotationType].POLYGON or [AnnotationType].POLYLINE
 */
internal fun isLinearType(type: AnnotationType) = when (type) {
    // Only these three types count as linear. Every other type, including ink, returns false.
    AnnotationType.LINE,
    AnnotationType.POLYGON,
    AnnotationType.POLYLINE -> true
    else -> false
}

/**
 * Tells if [AnnotationTool]() is a measurement tool
 *
 * @param tool A tool
 *
 * @return true, if given tool is one of the MEASUREMENT tools
 */
internal fun isMeasurementTool(tool: AnnotationTool) = when (tool) {
    // Only these five tools count as measurement tools. Every other tool returns false.
    AnnotationTool.MEASUREMENT_DISTANCE,
    AnnotationTool.MEASUREMENT_PERIMETER,
    AnnotationTool.MEASUREMENT_AREA_RECT,
    AnnotationTool.MEASUREMENT_AREA_ELLIPSE,
    AnnotationTool.MEASUREMENT_AREA_POLYGON -> true
    else -> false
}
