package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.pspdfkit.internal.utilities.measurements.MeasurementCalculator;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;
import com.pspdfkit.internal.utilities.measurements.MeasurementResult;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class representing a shape defined by a number of points and their interpretation. Subclasses can define how the
 * points are connected to either form a closed shape, a line segment, a curve, or a number of disconnected squiggles.
 */
public abstract class PointsShape extends BorderedShape {
    @NonNull
    protected final List<PointF> points = new ArrayList<>();
    private boolean editingLast = false;
    private boolean finished = false;

    /**
     * Per-axis distance below which the first two points count as the same point; both x and y
     * must be this close.
     */
    private float tolerance = 1f;

    PointsShape(
            @ColorInt int color,
            @ColorInt int fillColor,
            @FloatRange(from = 0) float strokeWidth,
            @FloatRange(from = 0, to = 1) float opacity,
            @NonNull BorderStylePreset highlightPreset) {
        super(color, fillColor, strokeWidth, opacity, highlightPreset);
    }

    /**
     * @return {@code true} if the shape is considered valid and false otherwise.
     */
    @Override
    public boolean isValid() {
        // We always need a minimum of two points to form a valid shape.
        if (points.size() < 2) {
            return false;
        }

        // If the first and second point are the same, we don't have a valid shape.
        final boolean shapeValid = !(Math.abs(points.get(0).x - points.get(1).x) < tolerance
                && Math.abs(points.get(0).y - points.get(1).y) < tolerance);
        // Only the first two points are compared, so a shape whose later points spread out is
        // still invalid if its second point sits on its first.
        return shapeValid;
    }

    /** @return {@code true} if shape drawing is over and the last point cannot be edited anymore. */
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void addPoint(@NonNull final PointF point, @NonNull final Matrix matrix, final float scale) {
        // With fewer than two points the new point is always appended, so the first two points are
        // never overwritten. After that, the stored PointF is changed in place, so a PointF object
        // the caller passed earlier changes with it.
        if (editingLast && points.size() >= 2) {
            // If there are at least two points, and we are editing the last, just move the last point.
            points.get(points.size() - 1).set(point);
        } else {
            // Either add the first point or all subsequent ones except when editing the last on, which will always be
            // added.
            points.add(point);
        }
        // The measurement label is recomputed after every added point, so it follows the shape
        // while it is drawn.
        onShapeChanged();
    }

    /** Removes the last point from the shape points, if there is any. */
    public void removeLastPoint() {
        if (!points.isEmpty()) {
            points.remove(points.size() - 1);
        }
    }

    /** Replaces the list of points of the current shape. */
    public void setPoints(@NonNull List<PointF> newPoints) {
        points.clear();
        // Only references are copied, so the PointF objects stay shared with the caller and later
        // in-place edits by addPoint show up there as well.
        points.addAll(newPoints);
        onShapeChanged();
    }

    /** Sets the drawing state of the shape. */
    public void setEditingLast(boolean editingLast) {
        this.editingLast = editingLast;
    }

    /** Replaces the list of points of the current shape. */
    public void setPoints(@NonNull final PointF... newPoints) {
        setPoints(Arrays.asList(newPoints));
    }

    /**
     * Whether the shape has enough information to be drawable. By default, shapes with at least two points will be
     * drawn. Can be overridden if more than two points are required.
     *
     * @see BaseShape#drawScaled(Canvas, Paint, Paint)
     * @return {@code true} if the shape has enough information to be drawable, {@code false} otherwise.
     */
    @Override
    protected boolean isDrawable() {
        return points.size() >= 2 && super.isDrawable();
    }

    @Override
    public void onShapeChanged() {
        final MeasurementProperties properties = measurementScale;
        // Scale starts at -1 until setTransform runs, so no label is computed before a transform
        // is known.
        if (properties != null && scale > 0) {
            final MeasurementResult measurementResult =
                    MeasurementCalculator.calculate(properties, scale, points, matrix);
            // A null result keeps the previous label instead of clearing it.
            if (measurementResult != null) {
                label = measurementResult.getFormattedValue();
            }
        }
    }

    public void finish() {
        // Clearing editingLast makes any later addPoint append instead of moving the last point.
        editingLast = false;
        finished = true;

        setState(AnnotationShape.State.DONE);
        // This recomputes the label only when visibility actually changes.
        setVisible(true);
    }

    @NonNull
    public List<PointF> getPoints() {
        // This is the live backing list, so changes to it bypass onShapeChanged.
        return points;
    }
}
