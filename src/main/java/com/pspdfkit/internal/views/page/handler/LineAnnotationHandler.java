/*
 * Lets the user draw a straight line annotation on a page, building on ShapeHandler. The base
 * class reports the drag's start and end points through onPointsChanged, which moves them onto the
 * shape it holds. createAnnotation makes a new line from the current annotation defaults.
 */
package com.pspdfkit.internal.views.page.handler;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.annotations.shapes.annotations.LineAnnotation2;
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class LineAnnotationHandler extends ShapeHandler<LineAnnotation2> {
    public LineAnnotationHandler(@NonNull SpecialModeHandler specialModeHandler, @NonNull AnnotationToolVariant variant) {
        super(specialModeHandler, variant);
    }

    @Override
    void onPointsChanged(PointF startPoint, PointF endPoint) {
        shape.setPoints(startPoint, endPoint);
    }

    @NonNull
    @Override
    public AnnotationType2 getHandlerType() {
        return AnnotationType2.LINE_ANNOTATIONS;
    }

    @Override
    @NonNull
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.LINE;
    }

    @NonNull
    @Override
    protected LineAnnotation2 createAnnotation() {
        // Unlike the polygon handler, a line also takes a border style preset and line end styles
        // from the defaults.
        LineAnnotation2 annotation =
                new LineAnnotation2(annotationDefaults.getColor(),annotationDefaults.getFillColor(), annotationDefaults.getThickness(), annotationDefaults.getAlpha(), annotationDefaults.getBorderStylePreset(), annotationDefaults.getLineEnds());
        return annotation;
    }
}
