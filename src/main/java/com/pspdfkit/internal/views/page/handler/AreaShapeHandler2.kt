/*
 * Sets up the rectangle and ellipse area-measuring tools in one class, switching on the
 * AreaShape.Type given at construction. CIRCLE maps to the ellipse tool and circle annotations,
 * and every other type maps to the rect tool and square annotations. createAnnotation builds an
 * AreaShape with the handler's current styling and that same type. It tags the shape with AREA
 * measurement from the handler's scale, precision and the document's secondary unit, and wraps it
 * in an AreaShapeAnnotation.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.AreaShape
import com.pspdfkit.internal.annotations.shapes.annotations.AreaShapeAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.DocumentModelUtils
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class AreaShapeHandler(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant, type: AreaShape.Type)
    : AreaShapeHandlerBase<AreaShapeAnnotation>(handler, toolVariant) {
    private val shapeType: AreaShape.Type = type

    override fun getAnnotationTool(): AnnotationTool = if (shapeType == AreaShape.Type.CIRCLE) AnnotationTool.MEASUREMENT_AREA_ELLIPSE else AnnotationTool.MEASUREMENT_AREA_RECT

    override fun getAnnotationType(): AnnotationType = if (shapeType == AreaShape.Type.CIRCLE) AnnotationType.CIRCLE_ANNOTATIONS else AnnotationType.SQUARE_ANNOTATIONS

    /**
     * Circles never use two-point drawing; every other type keeps whatever AreaShapeHandlerBase
     * decides.
     */
    override fun isTwoPointDrawing(): Boolean = if (shapeType == AreaShape.Type.CIRCLE) false else super.isTwoPointDrawing()
    override fun createAnnotation(): AreaShapeAnnotation {
        // Passing shapeType into the shape keeps the drawn geometry matching the tool and
        // annotation type reported above.
        val areaShape = AreaShape(specialModeHandler.color, specialModeHandler.fillColor, specialModeHandler.thickness, specialModeHandler.alpha, specialModeHandler.borderStylePreset, shapeType)
        val measurementValueConfiguration = specialModeHandler.measurementValueConfiguration
        // A fragment with no document gives a null secondary unit through the safe-call chain.
        areaShape.setMeasurementProperties(MeasurementProperties(measurementValueConfiguration.scale, measurementValueConfiguration.precision, MeasurementMode.AREA,
                specialModeHandler.fragment.document?.let { DocumentModelUtils.getDocumentModel(it) }?.secondaryMeasurementUnit))

        return AreaShapeAnnotation(areaShape)
    }
}
