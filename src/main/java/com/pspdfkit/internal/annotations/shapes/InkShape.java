package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.GraphicsUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.utils.PdfUtils;

import java.util.ArrayList;
import java.util.List;

/** Represents a shape drawn as a set of freehand strokes. */
public final class InkShape extends BaseShape {
    @NonNull
    private final List<List<PointF>> strokes = new ArrayList<>();

    private final Path scaledPath = new Path();
    private final Matrix scaleMatrix = new Matrix();

    @NonNull
    private List<PointF> currentStroke = new ArrayList<>(500);

    private final Path path = new Path();

    private boolean dirty;

    public InkShape() {
        // A color and fill of 0 equal Color.TRANSPARENT, so drawContent skips the fill.
        this(0, 0, 1, 1f);
    }

    public InkShape(
            @ColorInt final int color,
            @ColorInt final int fillColor,
            @FloatRange(from = 0) final float strokeWidth,
            @FloatRange(from = 0, to = 1) final float opacity) {
        super(color, fillColor, strokeWidth, opacity);
        strokes.add(currentStroke);
    }

    @Override
    public boolean isValid() {
        return !currentStroke.isEmpty();
    }

    /**
     * Sets the strokes of the shape. {@code matrix} and {@code scale} should always correspond to the current view
     * transformation, i.e. {@code coordinate = matrix * scale * pdf_coordinate}.
     *
     * @param strokes The list of strokes representing the shape.
     * @param matrix The current view transformation matrix.
     * @param scale The current view scale.
     */
    public void setStrokes(
            @NonNull final List<List<PointF>> strokes,
            @NonNull final Matrix matrix,
            final float scale) {
        this.strokes.clear();
        // The inner lists are stored by reference, so later changes by the caller show up in
        // getStrokes.
        this.dirty = true;

        path.reset();

        this.strokes.addAll(strokes);
        for (final List<PointF> pointList : strokes) {
            // appendSpline throws for fewer than two points; single points are drawn as dots in
            // drawContent instead.
            if (pointList.size() < 2) {
                // Skip single points.
                continue;
            }

            SplineBuilder.appendSpline(path, pointList);
        }
    }

    @Override
    public void addPoint(@NonNull final PointF point, @NonNull final Matrix matrix, final float scale) {
        dirty = true;

        if (currentStroke.isEmpty()) {
            // One point only starts the path; nothing is drawn until a second point arrives.
            path.moveTo(point.x, point.y);
            currentStroke.add(point);
        } else {
            final PointF lastPoint = currentStroke.get(currentStroke.size() - 1);
            currentStroke.add(point);
            // appendSpline starts with a moveTo and covers the whole stroke, so every new point
            // appends the full stroke again on top of the earlier copies.
            SplineBuilder.appendSpline(path, currentStroke);
        }
    }

    @Override
    protected void applyPaint(@NonNull Paint paint, @Nullable Paint fillPaint, float scale) {
        super.applyPaint(paint, fillPaint, scale);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Round caps make the single-point strokes drawn with drawPoint appear as discs.
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setPathEffect(null);
    }

    @Override
    protected void drawContent(
            @NonNull final Canvas canvas,
            @NonNull final Paint paint,
            @Nullable final Paint fillPaint,
            float scale) {
        // always draw the fill first, in order for it to be drawn below the stroke
        if (fillPaint != null && getFillColor() != Color.TRANSPARENT) {
            final RectF fillRect =
                    PdfUtils.boundingBoxFromLines(strokes, paint.getStrokeWidth());
            if (scale != 1) {
                scaleMatrix.setScale(scale, scale);
                RectUtils.transformRect(fillRect, scaleMatrix);
            }
            canvas.drawRect(fillRect, fillPaint);
        }

        for (final List<PointF> stroke : strokes) {
            if (stroke.size() == 1) {
                final PointF lastPoint = stroke.get(0);
                canvas.drawPoint(lastPoint.x * scale, lastPoint.y * scale, paint);
            }
        }

        if (!path.isEmpty()) {
            if (scale == 1) {
                // Simply draw path and be done.
                canvas.drawPath(path, paint);
            } else {
                // We need to scale the path and replay all points.
                scaleMatrix.setScale(scale, scale);

                // scaledPath is reused on each draw so no new Path is allocated per frame.
                GraphicsUtils.transformPath(path, scaledPath, scaleMatrix);

                canvas.drawPath(scaledPath, paint);
            }
        }
    }

    public void clearDirty() {
        // Set by addPoint and setStrokes; only the caller clears it, after it has consumed the
        // change.
        this.dirty = false;
    }

    @NonNull
    public List<List<PointF>> getStrokes() {
        return strokes;
    }

    public boolean isDirty() {
        return dirty;
    }
}
