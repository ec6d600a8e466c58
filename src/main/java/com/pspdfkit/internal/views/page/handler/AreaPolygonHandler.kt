/*
 * Sets up the area-measuring polygon tool. createAnnotation builds a PolygonShape from the special
 * mode handler's current color, fill, thickness, alpha and border preset. It tags the shape with
 * AREA measurement, using the handler's scale and precision and the document's secondary unit, and
 * wraps it in a PolygonAnnotation. MultiPointShapeHandler supplies the point collection. This
 * class only reports its tool and annotation type and keeps the annotation's in-progress flag in
 * step with its shape state.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.internal.annotations.shapes.AnnotationShape
import com.pspdfkit.internal.annotations.shapes.PolygonShape
import com.pspdfkit.internal.annotations.shapes.annotations.PolygonAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.DocumentModelUtils
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class AreaPolygonHandler(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant)
    : MultiPointShapeHandler<PolygonAnnotation>(handler, toolVariant) {
    override fun createAnnotation(): PolygonAnnotation {
        val polygonShape = PolygonShape(specialModeHandler.color, specialModeHandler.fillColor, specialModeHandler.thickness, specialModeHandler.alpha, specialModeHandler.borderStylePreset)
        val measurementValueConfiguration = specialModeHandler.measurementValueConfiguration
        // The secondary unit is read from the document model only when the fragment has a
        // document; without one the safe-call chain yields null and the properties get a null
        // secondary unit.
        polygonShape.setMeasurementProperties(MeasurementProperties(measurementValueConfiguration.scale, measurementValueConfiguration.precision, MeasurementMode.AREA,
                specialModeHandler.fragment.document?.let { DocumentModelUtils.getDocumentModel(it) }?.secondaryMeasurementUnit))
        return PolygonAnnotation(polygonShape)
    }

    override fun getAnnotationTool(): AnnotationTool = AnnotationTool.MEASUREMENT_AREA_POLYGON
    override fun getAnnotationType(): AnnotationType = AnnotationType.POLYGON_ANNOTATIONS

    override fun updateInProgressState() {
        // The base update runs first, and the flag below is derived from whatever state the
        // annotation holds afterwards.
        super.updateInProgressState()

        // Copying the property to a local val makes the null check and the later use refer to the
        // same instance, and no annotation means nothing to update.
        val currentAnnotation = annotation
        if (currentAnnotation != null) {
            // Any state other than IN_PROGRESS clears the flag, so the flag is also switched off
            // again, not only on.
            currentAnnotation.isInProgress = currentAnnotation.state == AnnotationShape.AnnotationState.IN_PROGRESS
        }
    }
}
