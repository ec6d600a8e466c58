package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Builds a smooth curve of cubic Bezier segments through all knots by solving a tridiagonal system
 * for each segment's first control point.
 */
class SplineBuilder {

    /**
     * Appends a spline to a provided path through all provided points.
     *
     * @param path Path to append the spline to.
     * @param points Points that the spline should cover.
     * @throws IllegalArgumentException if fewer than two points are provided.
     */
    static void appendSpline(@NonNull final Path path, @NonNull final List<PointF> points) {
        if (points.size() < 2) {
            throw new IllegalArgumentException(
                    "Error building spline for ink annotation. At least two knot points required.");
        }

        // n is also the number of Bezier segments and the size of the linear system.
        final int n = points.size() - 1; // Last knot point index.

        // First control point is at start point.
        path.moveTo(points.get(0).x, points.get(0).y);

        // Special case for only two points.
        if (n == 1) {
            // Two knots: c1 lies one third of the way and c2 two thirds, giving a straight
            // segment. Example: x0 = 0 and x1 = 3 give c1 = 1 and c2 = 2.
            final float c1x = (2f * points.get(0).x + points.get(1).x) / 3f;
            final float c1y = (2f * points.get(0).y + points.get(1).y) / 3f;
            final float c2x = (2f * c1x) - points.get(0).x;
            final float c2y = (2f * c1y) - points.get(0).y;

            path.cubicTo(c1x, c1y, c2x, c2y, points.get(1).x, points.get(1).y);
            return;
        }

        // Right hand side of the tridiagonal system and scratch space shared by both solves.
        final double[] r = new double[n];
        final double[] scratch = new double[n];

        // Left segment.
        r[0] = points.get(0).x + 2 * points.get(1).x;

        // Internal segments.
        for (int i = 1; i < n - 1; ++i) {
            r[i] = 4 * points.get(i).x + 2 * points.get(i + 1).x;
        }

        // Right segment.
        r[n - 1] = (8 * points.get(n - 1).x + points.get(n).x) / 2f;

        final double[] p1x = solveCoefficients(r, scratch);

        for (int i = 1; i < n - 1; ++i) {
            r[i] = 4 * points.get(i).y + 2 * points.get(i + 1).y;
        }
        // This refills r with the y equations after the x solve has already returned its result.
        r[0] = points.get(0).y + 2 * points.get(1).y;
        r[n - 1] = (8 * points.get(n - 1).y + points.get(n).y) / 2f;

        final double[] p1y = solveCoefficients(r, scratch);

        for (int i = 0; i < n; ++i) {
            // First control point.
            final float c1x = (float) p1x[i];
            final float c1y = (float) p1y[i];

            // Second control point.
            final float c2x;
            final float c2y;
            if (i < n - 1) {
                // c2 mirrors the next segment's c1 around the shared knot, so the tangent is
                // continuous there.
                c2x = (float) (2f * points.get(i + 1).x - p1x[i + 1]);
                c2y = (float) (2f * points.get(i + 1).y - p1y[i + 1]);
            } else {
                // The last c2 is the midpoint of the end knot and the last c1.
                c2x = (float) (points.get(n).x + p1x[n - 1]) / 2f;
                c2y = (float) (points.get(n).y + p1y[n - 1]) / 2f;
            }

            // Create bezier segment.
            path.cubicTo(c1x, c1y, c2x, c2y, points.get(i + 1).x, points.get(i + 1).y);
        }
    }

    /**
     * Solves the tri-diagonal matrix for a {@code n} size problem.
     *
     * @param rhs The right hand side of the equation.
     * @param solution Scratch array for intermediate coefficients, or {@code null} to allocate one.
     * @return The solved coefficients.
     */
    @NonNull
    private static double[] solveCoefficients(@NonNull final double[] rhs, @Nullable double[] solution) {
        final int n = rhs.length;
        final double[] firstCoefficients = new double[n];
        final double[] secondCoefficients;

        if (solution != null) {
            secondCoefficients = solution;
        } else {
            secondCoefficients = new double[n];
        }

        // Thomas algorithm: diagonal 2 in the first row, 4 in the inner rows and 3.5 in the last
        // row, with off-diagonals of 1, matching the r rows built above.
        double b = 2;
        firstCoefficients[0] = rhs[0] / b;

        for (int i = 1; i < n; ++i) {
            final float current = i < n - 1 ? 4f : 3.5f;
            secondCoefficients[i] = 1 / b;
            b = current - secondCoefficients[i];
            firstCoefficients[i] = (rhs[i] - firstCoefficients[i - 1]) / b;
        }

        // Back substitution, run from the second-to-last row up to the first.
        for (int i = 1; i < n; ++i) {
            firstCoefficients[n - i - 1] -= secondCoefficients[n - i] * firstCoefficients[n - i];
        }

        return firstCoefficients;
    }
}
