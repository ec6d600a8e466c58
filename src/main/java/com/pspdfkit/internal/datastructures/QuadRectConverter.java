package com.pspdfkit.internal.datastructures;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to convert between quads (rotatable rectangles) and rooted rects.
 */
public class QuadRectConverter {

    /**
     * Converts a rect into a quad.
     *
     * @param rect Rect to be converted.
     * @return Quad that is equivalent to rect provided.
     */
    @NonNull
    public static Quad toQuad(@NonNull RectF rect) {
        // Rect values are copied as they are, so a rect with left <= right and top >= bottom comes
        // back unchanged through toRect.
        Preconditions.requireArgumentNotNull(rect, "rect");

        // Create a new quad from a rect.
        // Note: the points are ordered top-left, top-right, bottom-left, bottom-right.
        return new Quad(
            rect.left, rect.top,
            rect.right, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.bottom);
    }

    /**
     * Converts list of rects into list of quads.
     */
    @NonNull
    public static List<Quad> toQuads(@NonNull List<RectF> rects) {
        Preconditions.requireArgumentNotNull((Object) rects, "rects");

        List<Quad> quads = new ArrayList<>(rects.size());
        for (RectF rect : rects) {
            quads.add(toQuad(rect));
        }
        return quads;
    }

    /**
     * Converts a quad into a rect.
     *
     * @param quad Quad to be converted.
     * @return Nearest parallel rect to a quad provided.
     */
    @NonNull
    public static RectF toRect(@NonNull Quad quad) {
        Preconditions.requireArgumentNotNull(quad, "quad");

        // Obtain coordinates from the quad.
        final float[] xCoordinates = {quad.x1, quad.x2, quad.x3, quad.x4};
        // The result is the axis-aligned bounding box, so any rotation is lost and the order of
        // the quad's points does not matter.
        final float[] yCoordinates = {quad.y1, quad.y2, quad.y3, quad.y4};

        // Create a new rect from quad points by using min/max values.
        return new RectF(

            // Find a minimum X-coordinate from a list.
            MathUtils.min(xCoordinates),

            // Find a maximum Y-coordinate from a list.
            MathUtils.max(yCoordinates),

            // Find a maximum X-coordinate from a list.
            MathUtils.max(xCoordinates),

            // Find a minimum Y-coordinate from a list.
            MathUtils.min(yCoordinates));
    }

    /**
     * Converts list of quads into list of rect.
     */
    @NonNull
    public static List<RectF> toRects(@NonNull List<Quad> quads) {
        Preconditions.requireArgumentNotNull((Object) quads, "quads");

        List<RectF> rects = new ArrayList<>(quads.size());
        for (Quad quad : quads) {
            rects.add(toRect(quad));
        }
        return rects;
    }
}
