/*
 * Sets up the perimeter-measuring polyline tool on top of MultiPointShapeHandler's point
 * collection. createAnnotation builds a PolylineShape with the handler's current styling and line
 * ends. It tags the shape with PERIMETER measurement from the handler's scale, precision and the
 * document's secondary unit, and wraps it in a PolylineAnnotation. A pointer-down calls
 * finishDrawing and reports the event as handled.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.PolylineShape
import com.pspdfkit.internal.annotations.shapes.annotations.PolylineAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.DocumentModelUtils
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class PerimeterPolylineHandler(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant) : MultiPointShapeHandler<PolylineAnnotation>(handler, toolVariant) {
    override fun createAnnotation(): PolylineAnnotation {
        val lineShape = PolylineShape(specialModeHandler.color, specialModeHandler.fillColor, specialModeHandler.thickness, specialModeHandler.alpha, specialModeHandler.borderStylePreset, specialModeHandler.lineEnds)
        val measurementValueConfiguration = specialModeHandler.measurementValueConfiguration
        // With no document on the fragment, the safe-call chain passes a null secondary unit.
        lineShape.setMeasurementProperties(MeasurementProperties(measurementValueConfiguration.scale, measurementValueConfiguration.precision, MeasurementMode.PERIMETER, specialModeHandler.fragment.document?.let { DocumentModelUtils.getDocumentModel(it) }?.secondaryMeasurementUnit))

        return PolylineAnnotation(lineShape)
    }

    /**
     * The base pointer-down handling is not called here; finishDrawing runs on each pointer-down,
     * and returning true marks the event as consumed.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        finishDrawing()
        return true
    }

    override fun getAnnotationTool(): AnnotationTool = AnnotationTool.MEASUREMENT_PERIMETER
    override fun getAnnotationType(): AnnotationType = AnnotationType.POLYLINE_ANNOTATIONS
}
