/*
 * Narrows an AnnotationHitTester's results to the annotations that a configurable set of allowed
 * types and an optional AnnotationFilter accept. Each lookup asks the hit tester for its full hit
 * list and keeps the annotations that pass passesFilters, in the hit tester's order. Group lookups
 * are passed straight through to the hit tester.
 */
package com.pspdfkit.internal.views.page.helpers;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.utilities.AnnotationUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Filters the hits of an {@link AnnotationHitTester} by allowed types and an optional filter.
 */
public class AnnotationSelector {

    /**
     * Caller-supplied predicate; when accept returns false, the annotation is dropped from every
     * lookup.
     */
    public interface AnnotationFilter {
        boolean accept(@NonNull Annotation annotation);
    }

    @NonNull private final AnnotationHitTester hitTester;
    /**
     * All types are allowed until setAllowedTypes replaces the set.
     */
    @NonNull private EnumSet<AnnotationType> allowedTypes = EnumSet.allOf(AnnotationType.class);
    @Nullable private AnnotationFilter filter;

    public AnnotationSelector(@NonNull AnnotationHitTester hitTester) {
        this.hitTester = hitTester;
    }

    @Nullable
    public Annotation getAnnotationAt(@NonNull MotionEvent event, @NonNull Matrix screenToPdf, boolean includeUnselectable) {
        // Takes the hit tester's full hit list rather than its single first hit, so the first
        // annotation that passes the filters is returned even when earlier hits are rejected.
        for (final Annotation annotation : hitTester.getAnnotationsAt(event, screenToPdf)) {
            if (passesFilters(annotation, includeUnselectable)) {
                return annotation;
            }
        }

        return null;
    }

    @NonNull
    public List<Annotation> getAnnotationsAt(@NonNull MotionEvent event, @NonNull Matrix screenToPdf, boolean includeUnselectable) {
        final List<Annotation> hits = hitTester.getAnnotationsAt(event, screenToPdf);
        final List<Annotation> result = new ArrayList<>(hits.size());

        for (final Annotation annotation : hits) {
            if (passesFilters(annotation, includeUnselectable)) {
                result.add(annotation);
            }
        }

        return result;
    }

    @Nullable
    public List<Annotation> getAnnotationsInGroupOf(@Nullable Annotation annotation) {
        if (annotation == null) {
            return null;
        }

        return getAnnotationsInGroup(annotation.getGroup());
    }

    @Nullable
    public List<Annotation> getAnnotationsInGroup(@Nullable String groupName) {
        return hitTester.getAnnotationsInGroup(groupName);
    }

    @NonNull
    public List<Annotation> getAnnotationsInRect(@NonNull RectF pdfRect, boolean includeUnselectable) {
        final List<Annotation> hits = hitTester.getAnnotationsInRect(pdfRect);
        final List<Annotation> result = new ArrayList<>(hits.size());

        for (final Annotation annotation : hits) {
            if (passesFilters(annotation, includeUnselectable)) {
                result.add(annotation);
            }
        }

        return result;
    }

    public boolean isSelectable(@NonNull Annotation annotation) {
        // Adds this selector's own checks on top of the hit tester's: an allowed type,
        // AnnotationUtils.allowsSelection and isAttached.
        return isTypeAllowed(annotation.getType()) && AnnotationUtils.allowsSelection(annotation) && annotation.isAttached();
    }

    public void setAllowedTypes(@NonNull EnumSet<AnnotationType> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    private boolean isTypeAllowed(@NonNull AnnotationType type) {
        return allowedTypes.contains(type);
    }

    public void setFilter(@Nullable AnnotationFilter filter) {
        this.filter = filter;
    }

    private boolean passesFilters(@NonNull Annotation annotation, boolean includeUnselectable) {
        // The filter and hit tester checks always apply, and includeUnselectable skips only
        // isSelectable. Example: an annotation whose type is missing from allowedTypes is returned
        // when includeUnselectable is true but dropped when it is false.
        return (filter == null || filter.accept(annotation)) &&
                matchesHitTester(annotation) &&
                (includeUnselectable || isSelectable(annotation));
    }

    public boolean matchesHitTester(@NonNull Annotation annotation) {
        return hitTester.isSelectable(annotation);
    }
}
