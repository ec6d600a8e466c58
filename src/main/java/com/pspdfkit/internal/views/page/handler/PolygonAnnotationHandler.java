/*
 * Lets the user draw a closed polygon annotation on top of AreaShapeHandler. createMultiPointShape
 * builds the polygon from the current defaults' colours, thickness and alpha, together with the
 * points returned by getPoints from the base class.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.annotations.shapes.annotations.PolygonAnnotation;
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class PolygonAnnotationHandler extends AreaShapeHandler<PolygonAnnotation> {
    public PolygonAnnotationHandler(@NonNull SpecialModeHandler specialModeHandler, @NonNull AnnotationToolVariant variant) {
        super(specialModeHandler, variant);
    }

    @NonNull
    @Override
    public AnnotationType2 getHandlerType() {
        return AnnotationType2.POLYGON_ANNOTATIONS;
    }

    @Override
    @NonNull
    protected PolygonAnnotation createMultiPointShape() {
        // Unlike the line handler, no border style preset or line ends are passed; the shape's
        // geometry is only the point list from getPoints.
        return new PolygonAnnotation(annotationDefaults.getColor(), annotationDefaults.getFillColor(), annotationDefaults.getThickness(), annotationDefaults.getAlpha(), getPoints());
    }

    @Override
    @NonNull
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.POLYGON;
    }
}
