/*
 * Finds which of a page's annotations lie under a touch point or inside a PDF rectangle by handing
 * the candidates to the native document's filterAndSortAnnotationsAtPdfRect and mapping the native
 * results back to Java annotations. setAnnotations must be called first: it stores the page's
 * list, indexes it by native identifier in annotationsById and clears the cached hit result.
 * hitTest converts screen coordinates to PDF space, reuses the last result when the PDF point has
 * not changed, and otherwise queries native code. The cache is guarded by synchronizing on this.
 * Only annotations that pass isSelectable and are attached are sent to native code as candidates.
 */
package com.pspdfkit.internal.views.page.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.core.AnnotationConverter;
import com.pspdfkit.internal.jni.NativeAnnotationHitDetectionOptions;
import com.pspdfkit.internal.jni.NativeAnnotationType;
import com.pspdfkit.internal.model.DocumentModel;
import com.pspdfkit.internal.utilities.AnnotationListUtils;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.RectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Wrapper around the native annotation hit detection implementation. This class interfaces with the
 * native hit detection code and caches the results of the last hit test.
 * <p>
 * It ignores annotations of excluded types.
 */
public class AnnotationHitTester {

    /**
     * Shared by all instances and passed as the type list in every
     * NativeAnnotationHitDetectionOptions.
     */
    private static final ArrayList<NativeAnnotationType> nativeTypes = new ArrayList<>();

    /**
     * May be null; canHitTest then reports false, so the public query methods return empty lists
     * before reaching the native document.
     */
    @Nullable
    private final DocumentModel document;
    /**
     * A copy of the constructor argument, so later changes to the caller's set do not alter which
     * types are ignored.
     */
    @NonNull
    private final EnumSet<AnnotationType> excludedTypes;
    @NonNull
    private List<? extends Annotation> annotations = Collections.emptyList();
    /**
     * Maps native annotation identifier to Java annotation; native hit results are turned back
     * into the annotations given to setAnnotations through this map.
     */
    @NonNull
    private final LongSparseArray<Annotation> annotationsById = new LongSparseArray<>();

    @NonNull
    private final PointF touchPoint = new PointF();
    @NonNull
    private final RectF touchRect = new RectF();

    /**
     * PDF-space key of the cached hitAnnotations, compared with each new touch point in hitTest.
     */
    @NonNull
    private final PointF lastTouchPoint = new PointF();
    /** Last hit list produced, to avoid running the hit test code too often. */
    @NonNull
    private final List<Annotation> hitAnnotations = new ArrayList<>();

    /**
     * Minimum touch size in screen pixels; touchRadius turns it into a PDF-space radius on each
     * call.
     */
    private final int minTouchSize;

    public AnnotationHitTester(@NonNull Context context, @Nullable DocumentModel document, @Nullable EnumSet<AnnotationType> excludedTypes) {
        // Reads the minimum touch size in pixels from the
        // pspdf__min_editable_annotation_touch_size dimension.
        this(document, context.getResources().getDimensionPixelSize(R.dimen.pspdf__min_editable_annotation_touch_size), excludedTypes);
    }

    public AnnotationHitTester(@Nullable DocumentModel document,
                               int minTouchSize,
                               @Nullable EnumSet<AnnotationType> excludedTypes) {
        this.document = document;
        this.minTouchSize = minTouchSize;

        // Store list of excluded annotation types.
        if (excludedTypes == null) {
            this.excludedTypes = EnumSet.noneOf(AnnotationType.class);
        } else {
            this.excludedTypes = EnumSet.copyOf(excludedTypes);
        }
    }

    /**
     * Converts minTouchSize with the current screen-to-PDF matrix, so the touch area stays the
     * same size on screen while its PDF-space radius follows the zoom.
     */
    private float touchRadius(Matrix screenToPdf) {
        // Adjust the touch radius for the current zoom level.
        return RectUtils.toPdfDistance(minTouchSize, screenToPdf);
    }

    public void setAnnotations(@NonNull List<? extends Annotation> annotations) {
        this.annotations = annotations;
        for (final Annotation annotation : annotations) {
            // Annotations without a native instance cannot be hit; ignore them.
            if (annotation.getInternal().getNativeAnnotation() != null) {
                annotationsById.put(annotation.getInternal().getNativeAnnotation().getIdentifier(), annotation);
            }
        }

        // The cache is reset under the same lock that hitTest uses to read and write it.
        synchronized (this) {
            // Drop outdated cached hit results.
            lastTouchPoint.set(0, 0);
            hitAnnotations.clear();
        }
    }

    /**
     * Selectable here means the type is not excluded and AnnotationUtils.shouldRender accepts the
     * annotation; whether it is attached is checked separately in getCandidateAnnotations.
     */
    public boolean isSelectable(@NonNull Annotation annotation) {
        return !excludedTypes.contains(annotation.getType()) && AnnotationUtils.shouldRender(annotation);
    }

    @Nullable
    public Annotation getAnnotationAt(@NonNull MotionEvent event, @NonNull Matrix screenToPdf) {
        // Passing false makes limitResults keep at most the first hit of the native result.
        final List<Annotation> annotations = hitTest(event.getX(), event.getY(), screenToPdf, false);

        return AnnotationListUtils.firstOrNull(annotations);
    }

    @NonNull
    public List<Annotation> getAnnotationsAt(@NonNull MotionEvent event, @NonNull Matrix screenToPdf) {
        return hitTest(event.getX(), event.getY(), screenToPdf, true);
    }

    @NonNull
    public List<Annotation> getAnnotationsInRect(@NonNull RectF pdfRect) {
        if (!canHitTest()) {
            return Collections.emptyList();
        }

        return filterNativeHits(pdfRect, 0);
    }

    /**
     * Returns an empty list when no annotations are set or there is no document.
     */
    @NonNull
    public List<Annotation> hitTest(float screenX, float screenY, @NonNull Matrix screenToPdf, boolean includeUnselectable) {
        if (!canHitTest()) {
            return Collections.emptyList();
        }

        final PointF touchPoint = new PointF(screenX, screenY);
        RectUtils.toPdfPoint(touchPoint, screenToPdf);
        // A 1x1 rectangle in PDF units at the touch point; the touch radius is passed separately
        // in the detection options.
        final RectF touchRect = new RectF(touchPoint.x, touchPoint.y, touchPoint.x + 1, touchPoint.y + 1);

        synchronized (this) {
            // The PDF point matches the last query, so the cached list is reused without calling
            // native code; for example, two calls for the same event position with an unchanged
            // matrix take this branch.
            if (lastTouchPoint.equals(touchPoint)) {
                return limitResults(hitAnnotations, includeUnselectable);
            }
        }

        // Query the native code for annotations at the given screen position.
        final List<Annotation> touchedAnnotations = filterNativeHits(touchRect, touchRadius(screenToPdf));

        // The native query runs outside the lock and the cache is replaced only afterwards, so the
        // result of the last caller to finish is the one that stays cached.
        synchronized (this) {
            lastTouchPoint.set(touchPoint);
            hitAnnotations.clear();
            hitAnnotations.addAll(touchedAnnotations);

            return limitResults(hitAnnotations, includeUnselectable);
        }
    }

    /**
     * Keeps the selectable, attached annotations in their stored order; this is the set handed to
     * native hit detection.
     */
    private List<Annotation> getCandidateAnnotations() {
        final List<Annotation> pdfCandidates = new ArrayList<>(annotations.size());
        for (final Annotation annotation : annotations) {
            if (isSelectable(annotation) && annotation.isAttached()) {
                pdfCandidates.add(annotation);
            }
        }
        return pdfCandidates;
    }

    @Nullable
    List<Annotation> getAnnotationsInGroup(@Nullable String groupName) {
        if (groupName == null) {
            return null;
        }

        final List<Annotation> pdfCandidates = getCandidateAnnotations();

        // Collect all candidate annotations belonging to the given group.
        final ArrayList<Annotation> groupAnnotations = new ArrayList<>(pdfCandidates.size());
        for (final Annotation annot : pdfCandidates) {
            if (groupName.equals(annot.getGroup())) {
                groupAnnotations.add(annot);
            }
        }

        // A group with a single annotation is not returned.
        if (groupAnnotations.size() == 1) {
            return null;
        }

        return groupAnnotations;
    }

    @NonNull
    private List<Annotation> filterNativeHits(RectF pdfRect, float nativeTouchRadius) {
        final List<Annotation> pdfCandidates = getCandidateAnnotations();
        if (pdfCandidates.isEmpty()) {
            return Collections.emptyList();
        }
        return AnnotationConverter.toAnnotations(document.getNativeDocument()
                .filterAndSortAnnotationsAtPdfRect(AnnotationConverter.toNativeAnnotations(pdfCandidates), pdfRect,
                        new NativeAnnotationHitDetectionOptions(nativeTypes, nativeTouchRadius, true)),
                annotationsById);
    }

    private boolean canHitTest() {
        return !annotations.isEmpty() && document != null;
    }

    @NonNull
    private List<Annotation> limitResults(@NonNull List<Annotation> hitTestResults, boolean includeUnselectable) {
        if (includeUnselectable) {
            return new ArrayList<>(hitTestResults);
        } else {
            if (hitTestResults.size() != 0) {
                return Collections.singletonList(hitTestResults.get(0));
            } else {
                return Collections.emptyList();
            }
        }
    }

}
