/*
 * Places a note annotation where the user taps on a page. A down event records the screen
 * position, and a matching up event within the touch slop turns the tap into a small square in PDF
 * coordinates. createNote gives that square the icon and colour from the preferences and adds it
 * to the document on a background scheduler. When that add completes, the page editor learns of
 * the new note, the note enters editing mode and the editor may open. onAttachedToPage must run
 * before any touch, since it sets the page view, document and page index the rest relies on.
 */
package com.pspdfkit.internal.views.page.handler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler;
import com.pspdfkit.internal.utilities.DimensionUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.rx.SimpleCompletableObserver;
import com.pspdfkit.internal.views.page.PageLayout;
import com.pspdfkit.internal.views.page.PageView;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;
import com.pspdfkit.utils.PdfLog;

public class NoteAnnotationHandler implements AnnotationHandler {

    @NonNull private final SpecialModeHandler specialModeHandler;
    @NonNull private final AnnotationToolVariant variant;
    @NonNull private final Context context;
    @NonNull private PageView pageView;
    @NonNull PdfDocument document;
    private int pageIndex;
    /**
     * Raw screen position of the last down event, or null when no tap is pending; it is cleared
     * after a note is created.
     */
    @Nullable private Point lastTouchPoint;

    public NoteAnnotationHandler(@NonNull final SpecialModeHandler specialModeHandler,
            @NonNull AnnotationToolVariant variant) {
        this.specialModeHandler = specialModeHandler;
        this.variant = variant;
        context = specialModeHandler.getContext();
    }

    @Override
    public void onDraw(Canvas canvas) {}

    @Override
    public boolean isActive() {
        return false;
    }

    @NonNull
    @Override
    public AnnotationToolVariant getVariant() {
        return variant;
    }

    @Override
    public void onMatrixChanged(@NonNull Matrix matrix) {}

    @Override
    public void onAttachedToPage(@NonNull PageLayout pageLayout) {
        pageView = pageLayout.getParentView();
        document = pageView.getState().getDocument();
        pageIndex = pageView.getState().getPageIndex();
        specialModeHandler.onAnnotationHandlerAttached(this);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent action) {
        // A note is only created when the finger was lifted close to where it went down.
        if (action.getActionMasked() == MotionEvent.ACTION_UP
                && lastTouchPoint != null && !DimensionUtils.exceedsTouchSlop(context,
                        lastTouchPoint.x, lastTouchPoint.y, (int)action.getRawX(), (int)action.getRawY())) {
            // The up point becomes an empty rect, which is mapped from view to PDF space by
            // inverting the page's PDF-to-view transform and then grown by 16 on each side. For
            // example, a tap that maps to (100, 200) yields the square from (84, 184) to (116,
            // 216).
            final RectF rect = new RectF(action.getX(), action.getY(), action.getX(), action.getY());
            RectUtils.reverseTransform(rect, pageView.getPdfToViewTransformation(null));
            rect.inset(-16, -16);
            createNote(rect);
            lastTouchPoint = null;
            return true;
        }

        if (action.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are stored so the slop check on the up event compares screen
            // positions, independent of the view's own offset.
            lastTouchPoint = new Point((int) action.getRawX(), (int) action.getRawY());
            return true;
        }

        return false;
    }

    private void createNote(RectF rect) {
        String noteAnnotationIcon = specialModeHandler.getFragment().getAnnotationPreferences().getNoteAnnotationIcon(AnnotationTool.NOTE, variant);
        final NoteAnnotation annotation = new NoteAnnotation(pageIndex, rect, "", noteAnnotationIcon);

        // Defaults are applied before the add so the note is stored with its final colour and
        // properties.
        applyNoteDefaults(annotation);

        // The add runs on the background scheduler; the observer below handles success or failure.
        document.getAnnotationProvider().addAnnotationToPageAsync(annotation)
                .D(LicenseManager.getThreading().getBackgroundScheduler())
                .w(F3.b_2.e())
                .a(new SimpleCompletableObserver() {
                    @Override
                    public void onComplete() {
                        pageView.getPageEditor().onAnnotationAdded(annotation);
                        specialModeHandler.getFragment().enterAnnotationEditingMode(annotation);

                        if (pageView.getPdfConfiguration().showNoteEditorForNewNoteAnnotations()) {
                            specialModeHandler.showAnnotationEditor(annotation);
                        }

                        LicenseManager.getAnalytics()
                                .event("create_annotation")
                                .addAnnotationData(annotation)
                                .send();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the note is only logged; it is not registered with the page
                        // editor and no editing mode starts.
                        PdfLog.e("PSPDF.NoteAnnotMHandler", throwable, "Failed to create note annotation.");
                    }
                });
    }

    @CallSuper
    protected void applyNoteDefaults(@NonNull final NoteAnnotation annotation) {
        // The preference colour for the note tool is set after the general defaults, so it
        // overrides any colour those defaults set. Subclasses overriding this method must call it.
        specialModeHandler.applyAnnotationDefaults(annotation);
        annotation.setColor(specialModeHandler.getFragment().getAnnotationPreferences().getColor(AnnotationTool.NOTE, variant));
    }

    @Override
    public boolean onTap() {
        specialModeHandler.onAnnotationHandlerTapped(this);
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
        return AnnotationType2.NOTE_ANNOTATIONS;
    }

    @Override
    @NonNull
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.NOTE;
    }
}
