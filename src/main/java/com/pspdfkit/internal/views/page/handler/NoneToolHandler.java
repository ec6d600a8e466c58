/*
 * Stands in for the state where no annotation tool is selected: it draws nothing, consumes no
 * touches and reports itself as inactive. Its only work is to tell the SpecialModeHandler when it
 * is attached to a page, tapped or deselected, so that handler can track it like any other tool.
 */
package com.pspdfkit.internal.views.page.handler;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler;
import com.pspdfkit.internal.views.page.PageLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class NoneToolHandler implements AnnotationHandler {
    @NonNull private final SpecialModeHandler specialModeHandler;

    public NoneToolHandler(@NonNull final SpecialModeHandler specialModeHandler) {
        this.specialModeHandler = specialModeHandler;
    }

    @NonNull
    @Override
    public AnnotationToolVariant getVariant() {
        // With no tool chosen there is no variant to keep, so the default variant is returned.
        return AnnotationToolVariant.defaultVariant();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {}

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent action) {
        // Returning false leaves every touch for the page to handle as usual.
        return false;
    }

    @Override
    public void onMatrixChanged(@NonNull Matrix matrix) {}

    @Override
    public void onAttachedToPage(@NonNull PageLayout pageLayout) {
        specialModeHandler.onAnnotationHandlerAttached(this);
    }

    @Override
    public boolean onTap() {
        specialModeHandler.onAnnotationHandlerTapped(this);
        // The special mode handler is notified first, then false is returned so the tap is not
        // treated as consumed here.
        return false;
    }

    @Override
    public boolean onDeselect() {
        specialModeHandler.onAnnotationHandlerDeselected(this);
        return false;
    }

    @NonNull
    @Override
    public AnnotationType2 getHandlerType() {
        return AnnotationType2.NONE_ANNOTATIONS;
    }

    @Override
    @NonNull
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.NONE;
    }
}
