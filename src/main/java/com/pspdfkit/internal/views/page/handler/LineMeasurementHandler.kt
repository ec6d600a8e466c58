/*
 * Drives the distance-measurement line tool and, when constructed with
 * MEASUREMENT_SCALE_CALIBRATION, the scale calibration line. The tool passed in sets
 * calibrationMode once. That flag answers isCalibrationMode and requiresScaleCalibration and picks
 * which annotation createAnnotation builds. onPointsSet forwards the end points to
 * linePointsListener once both are known. Calibration lines get the theme's primary color, default
 * scale and precision and a CalibrationLineAnnotationHandler. Ordinary lines use the handler's
 * configured scale and precision and a plain LineAnnotation2.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.PointF
import android.util.TypedValue
import com.pspdfkit.annotations.LineAnnotation
import com.pspdfkit.annotations.measurements.MeasurementMode
import com.pspdfkit.annotations.measurements.MeasurementValueConfiguration
import com.pspdfkit.internal.annotations.shapes.LineShape
import com.pspdfkit.internal.annotations.shapes.annotations.LineAnnotation2
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.DocumentModelUtils
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class LineMeasurementHandler(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant, private val annotationTool: AnnotationTool) : ShapeHandler<LineAnnotation2>(handler, toolVariant) {
    /**
     * Computed once at construction; annotationTool is a val, so the mode cannot change for the
     * life of the handler.
     */
    private val calibrationMode: Boolean = annotationTool == AnnotationTool.MEASUREMENT_SCALE_CALIBRATION
    override fun onPointsSet(startPoint: PointF?, endPoint: PointF?) {
        // Both points are needed to update the line.
        if (startPoint != null && endPoint != null) {
            linePointsListener.onLinePointsChanged(startPoint, endPoint)
        }
    }

    override fun getAnnotationTool(): AnnotationTool = annotationTool

    override fun isCalibrationMode(): Boolean = calibrationMode
    override fun createAnnotation(): LineAnnotation2 {
        // Both branches start from the handler's current styling, including line ends; only the
        // calibration branch then replaces the color.
        val shape = LineShape(specialModeHandler.color,
                specialModeHandler.fillColor, specialModeHandler.thickness,
                specialModeHandler.alpha, specialModeHandler.borderStylePreset,
                specialModeHandler.lineEnds)

        // Calibration lines use the theme's primary color and the default measurement configuration.
        return if (calibrationMode) {
            val outValue = TypedValue()
            // Passing true resolves attribute references, so outValue.data holds the final value
            // that is written as the shape color.
            specialModeHandler.context.theme.resolveAttribute(com.pspdfkit.R.attr.colorPrimary, outValue, true)
            shape.color = outValue.data
            val configuration = MeasurementValueConfiguration.defaultConfiguration()
            // Both branches measure in DISTANCE mode with the same secondary-unit lookup, which is
            // null when the fragment has no document; they differ only in where scale and
            // precision come from.
            shape.setMeasurementProperties(MeasurementProperties(configuration.scale,
                    configuration.precision, MeasurementMode.DISTANCE,
                    specialModeHandler.fragment.document?.let { DocumentModelUtils.getDocumentModel(it) }?.secondaryMeasurementUnit))
            CalibrationLineAnnotationHandler(shape)
        } else {
            // Ordinary lines take scale and precision from the handler, so they follow whatever
            // configuration is currently active.
            val measurementValueConfiguration = specialModeHandler.measurementValueConfiguration
            shape.setMeasurementProperties(MeasurementProperties(measurementValueConfiguration.scale,
                    measurementValueConfiguration.precision, MeasurementMode.DISTANCE,
                    specialModeHandler.fragment.document?.let { DocumentModelUtils.getDocumentModel(it) }?.secondaryMeasurementUnit))
            LineAnnotation2(shape)
        }
    }

    override fun getAnnotationType(): AnnotationType = AnnotationType.LINE_ANNOTATIONS

    override fun requiresScaleCalibration(): Boolean = calibrationMode

    /**
     * Differs from LineAnnotation2 only in createCalibrationLine, which builds the line through
     * LineAnnotation.createCalibrationLineAnnotation for the given page index and end points.
     */
    class CalibrationLineAnnotationHandler(shape: LineShape) : LineAnnotation2(shape) {
        override fun createCalibrationLine(pageIndex: Int, start: PointF, end: PointF): LineAnnotation = LineAnnotation.createCalibrationLineAnnotation(pageIndex, start, end)
    }
}
