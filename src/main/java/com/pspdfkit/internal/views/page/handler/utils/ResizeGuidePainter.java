package com.pspdfkit.internal.views.page.handler.utils;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.configuration.theming.ThemeConfiguration;
import com.pspdfkit.internal.utilities.ThemeConfigurationUtils;

/**
 * This class is a helper to handle the display of the guide lines.
 */
public class ResizeGuidePainter {

    /**
     * Allowed difference between the horizontal and the vertical distance of two points for snapping to the diagonal guide line.
     */
    @FloatRange(from = 0)
    private final float snapAllowance;

    /**
     * Length by which the guide line is extended past both of its end points.
     */
    @FloatRange(from = 0)
    private final float guideMinLength;

    /**
     * The paint for drawing the guide lines.
     */
    @NonNull
    private final Paint paint;

    /**
     * Path used for drawing of guide line(s).
     */
    @NonNull
    private final Path path = new Path();

    public ResizeGuidePainter(@NonNull PdfConfiguration configuration) {
        final ThemeConfiguration theme = ThemeConfigurationUtils.getAnnotationThemeConfiguration2();

        // Both lengths are in screen units; they are divided by the zoom whenever they are used.
        snapAllowance = configuration.getResizeGuideSnapAllowance();
        guideMinLength = theme.guideLineMinLength;

        paint = new Paint();
        paint.setColor(theme.guideLineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(theme.guideLineWidth);

        // DashPathEffect needs an even number of intervals, at least two, so the configured list
        // must satisfy that.
        final float[] intervals = new float[configuration.getGuideLineIntervals().size()];
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = configuration.getGuideLineIntervals().get(i);
        }
        paint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    /**
     * Snaps the current cursor point to a guide line if available.
     *
     * @param startPointX first touched point of the gesture in the X axis.
     * @param startPointY first touched point of the gesture in the Y axis.
     * @param currentPoint current point of gesture touch on the screen.
     * @param zoom current zoom level of a page.
     * @return If there is a guide line nearby, the current point is snapped to the guide line and returned. Otherwise the same point is returned.
     */
    @NonNull
    public PointF snapToGuide(float startPointX, float startPointY, @NonNull PointF currentPoint, float zoom) {
        // Calculating zoom-levels independent snapping distance.
        final float dynamicSnapAllowance = snapAllowance / zoom;

        // If the allowance was set to 0, there is no point of doing any extra processing.
        if (dynamicSnapAllowance == 0) {
            return currentPoint;
        }

        // Calculate the distance of the current point from the initially touch point in the X and Y axis.
        final float deltaX = currentPoint.x - startPointX;
        final float deltaY = currentPoint.y - startPointY;

        // Snaps only when |dx| and |dy| differ by less than the zoom-scaled allowance. Example:
        // allowance 10 at zoom 2 gives 5; dx 30 and dy -27 differ by 3, so the point moves to
        // start + (30, -30).
        if (Math.abs(Math.abs(deltaX) - Math.abs(deltaY)) < dynamicSnapAllowance) {
            // Since the current point is within the allowed distance to be snapped on the 45-degree diagonal, the deltas' length is set to be the same.
            final float length = Math.max(Math.abs(deltaX), Math.abs(deltaY));
            // currentPoint is modified in place and the same instance is returned. A zero delta
            // takes the negative sign.
            currentPoint.x = startPointX + ((deltaX > 0) ? 1 : -1) * length;
            currentPoint.y = startPointY + ((deltaY > 0) ? 1 : -1) * length;
            drawSegment(startPointX, startPointY, currentPoint.x, currentPoint.y, zoom);
        } else {
            // Clearing the path makes draw() skip painting once the point leaves the diagonal.
            path.reset();
        }

        return currentPoint;
    }

    private void drawSegment(float x1, float y1, float x2, float y2, float zoom) {
        // Extend the segment by the minimum length on both ends.
        final float minSize = guideMinLength / zoom;
        if (minSize > 0) {
            // Each end moves outward by minSize on both axes. Example: guideMinLength 20 at zoom 2
            // gives 10, so (0,0)-(30,30) becomes (-10,-10)-(40,40).
            final float deltaX = ((x1 < x2) ? 1 : -1) * minSize;
            x1 -= deltaX;
            x2 += deltaX;
            final float deltaY = ((y1 < y2) ? 1 : -1) * minSize;
            y1 -= deltaY;
            y2 += deltaY;
        }
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }

    /**
     * Draws only the path left by the last snapToGuide or drawSegment call; reset() or a failed
     * snap leaves nothing to draw.
     */
    public void draw(@NonNull Canvas canvas) {
        if (path.isEmpty()) {
            return;
        }
        // Redrawing the lines.
        canvas.drawPath(path, paint);
    }

    public void reset() {
        path.reset();
    }

}
