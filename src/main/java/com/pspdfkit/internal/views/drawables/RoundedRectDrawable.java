/*
 * Paints a rounded rectangle in three layers: a white base, an overlay in the given colour, and a
 * thin border ring made from a two-contour even-odd path. A bounds change rebuilds both the
 * overlay paint, whose shader depends on the width, and the border path. Alpha and colour filter
 * apply only to the overlay and are stored so each rebuild reapplies them.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.ColorHelper;
import com.pspdfkit.internal.utilities.DimensionUtils;

/**
 * A {@link RoundedRectDrawable} draws a rounded rectangle of the given color with a thin border.
 */
public class RoundedRectDrawable extends Drawable {

    private final float cornerRadius;

    private final float borderWidth;

    @NonNull
    private final Paint fillPaint = new Paint();

    @NonNull
    private final Paint overlayPaint = new Paint();

    @NonNull
    private final Paint borderPaint = new Paint();

    @NonNull
    private final RectF bounds = new RectF();

    @NonNull
    private final Path path = new Path();

    @Nullable
    private ShaderFactory shaderFactory;

    @ColorInt
    private final int color;

    @Nullable
    private Integer overlayAlpha;

    private boolean overlayColorFilterSet;

    @Nullable
    private ColorFilter overlayColorFilter;

    public RoundedRectDrawable(@NonNull Context context, @ColorInt int color) {
        this(context, color, 2);
    }

    public RoundedRectDrawable(@NonNull Context context, @ColorInt int color, int dpRadius) {
        this.color = color;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // The white base gives a translucent overlay colour something to blend over.
        fillPaint.setColor(Color.WHITE);

        // Only non-opaque colours get a shader; opaque ones are painted flat by
        // updateOverlayPaint.
        if (Color.alpha(color) != 255) {
            shaderFactory = new ShaderFactory(context);
        }

        // Width 0 sets up the overlay before any bounds exist; onBoundsChange rebuilds it with the
        // real width.
        updateOverlayPaint(0);

        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xaaffffff);
        // Translucent white is multiplied by the colour that ColorHelper.scaleLightness returns
        // for 0.9, so the border follows the main colour.
        borderPaint.setColorFilter(new PorterDuffColorFilter(ColorHelper.scaleLightness(color, 0.9f), PorterDuff.Mode.MULTIPLY));

        // Both sizes are rounded to whole pixels before being stored as floats.
        cornerRadius = DimensionUtils.dpToPxInt(context, dpRadius);
        borderWidth = DimensionUtils.dpToPxInt(context, 1);
    }

    private void updateOverlayPaint(int width) {
        overlayPaint.reset();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setAntiAlias(true);

        if (shaderFactory == null) {
            if (Color.alpha(color) == 255) {
                overlayPaint.setColor(color);
                overlayPaint.setColorFilter(null);
            } else {
                overlayPaint.setColor(0xaaffffff);
                overlayPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            }
        } else {
            overlayPaint.setShader(shaderFactory.createShader(width, color));
        }

        // Applied after setColor or setShader, because setColor replaces the alpha; the flag lets
        // a filter explicitly set to null still replace the one chosen above.
        if (overlayAlpha != null) {
            overlayPaint.setAlpha(overlayAlpha);
        }
        if (overlayColorFilterSet) {
            overlayPaint.setColorFilter(overlayColorFilter);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, overlayPaint);
        canvas.drawPath(path, borderPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds.set(bounds);

        updateOverlayPaint(bounds.width());

        // Update the border path.
        path.reset();
        path.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Even-odd filling of the outer and inset contours leaves only the band between them; 100
        // x 40 px bounds, a 3 px border and 6 px corners give an inner 94 x 34 px rectangle with 3
        // px corners.
        path.setFillType(Path.FillType.EVEN_ODD);
        RectF innerBounds = new RectF(this.bounds);
        innerBounds.inset(borderWidth, borderWidth);
        // If the inset collapses the shape, as with bounds 4 px wide and a 3 px border, no inner
        // contour is added and the whole outer shape is painted as border; the max keeps the inner
        // corner radius from going negative.
        if (innerBounds.width() > 0 && innerBounds.height() > 0) {
            path.addRoundRect(innerBounds, Math.max(cornerRadius - borderWidth, 0), Math.max(cornerRadius - borderWidth, 0), Path.Direction.CW);
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int i) {
        // Stored so updateOverlayPaint can reapply it after reset; the base and border keep their
        // own alpha.
        overlayAlpha = i;
        overlayPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        overlayColorFilter = colorFilter;
        overlayColorFilterSet = true;
        overlayPaint.setColorFilter(colorFilter);
    }
}
