/*
 * Draws up to three concentric circles centred in its bounds: a shadow disk that is white while
 * enabled and grey otherwise, a fill disk in the background colour or a gradient shader, and an
 * optional stroked ring in the main colour. Sizes are converted from dp once in the constructor.
 * updatePaints rebuilds the paints whenever bounds, alpha or enabled state change, because the
 * shader depends on the bounds width.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.DimensionUtils;

public class CircleDrawable extends Drawable {

    @IntRange(from = 0, to = 255) private int alpha = 255;
    @NonNull private final Paint fillPaint;
    @NonNull private final Paint strokePaint;
    @NonNull private final Paint shadowPaint;

    @ColorInt private final int color;
    @ColorInt private final int backgroundColor;

    private final float radius;
    private final float borderWidth;

    private boolean enabled = true;

    @Nullable private ShaderFactory gradient;

    @NonNull
    public static CircleDrawable createCircle(@NonNull Context context, @ColorInt int color, float radius, float borderWidth) {
        // Passes 0 as the fill radius and shifts the remaining arguments, so the given radius
        // becomes the ring radius and borderWidth the stroke width; with fill and shadow radii of
        // 0 and -1 px only the ring shows, and the transparent background makes the constructor
        // create a gradient.
        return new CircleDrawable(context, color, Color.TRANSPARENT, 0, radius, borderWidth);
    }

    public static CircleDrawable createBordered(@NonNull Context context, @ColorInt int color, @ColorInt int backgroundColor) {
        // Fill radius 8 dp, ring radius 10 dp and stroke width 1 dp, so the ring lies outside the
        // edge of the fill.
        return new CircleDrawable(context, color, backgroundColor, 8, 10, 1);
    }

    public static CircleDrawable createCustom(@NonNull Context context, @ColorInt int color, @ColorInt int backgroundColor, float radius,
            float borderWidth, float padding) {
        return new CircleDrawable(context, color, backgroundColor, radius, borderWidth, padding);
    }

    private void updatePaints() {
        // reset clears the old shader or colour so switching between them leaves nothing behind;
        // alpha is applied last because setColor overwrites it.
        fillPaint.reset();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        if (gradient != null) {
            fillPaint.setShader(gradient.createShader(getBounds().width(), backgroundColor));
        } else {
            fillPaint.setColor(backgroundColor);
        }
        fillPaint.setAlpha(alpha);

        strokePaint.setAlpha(alpha);

        shadowPaint.setColor(enabled ? Color.WHITE : Color.GRAY);
    }

    private CircleDrawable(@NonNull Context context, @ColorInt int color, @ColorInt int backgroundColor, float radius, float borderWidth,
            float padding) {
        this.color = color;
        this.backgroundColor = backgroundColor;
        fillPaint = new Paint();
        strokePaint = new Paint();
        shadowPaint = new Paint();

        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DimensionUtils.dpToPx(context, padding));
        strokePaint.setAntiAlias(true);

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.WHITE);

        this.radius = DimensionUtils.dpToPx(context, radius);
        this.borderWidth = DimensionUtils.dpToPx(context, borderWidth);

        // Only non-opaque backgrounds get a ShaderFactory: Color.TRANSPARENT (alpha 0) does, while
        // an opaque colour (alpha 255) is painted flat.
        if (Color.alpha(backgroundColor) != 255) {
            gradient = new ShaderFactory(context);
        }

        updatePaints();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The centre uses only the bounds size; for example, 40 x 30 bounds give (20, 15).
        float cx = getBounds().width() / 2.0f;
        float cy = getBounds().height() / 2.0f;

        // The shadow disk is 1 px smaller and painted first, so it shows only where the fill above
        // it is translucent.
        canvas.drawCircle(cx, cy, radius - 1.0f, shadowPaint);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (borderWidth > 0.0f) {
            canvas.drawCircle(cx, cy, borderWidth, strokePaint);
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass state changes to onStateChange.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePaints();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean stateChanged = false;

        // The drawable counts as enabled only if state_enabled appears in the array; the return
        // value tells setState whether the flag, and with it the shadow colour, changed.
        boolean enabled = false;
        for (int s : state) {
            if (s == android.R.attr.state_enabled) {
                enabled = true;
                break;
            }
        }

        if (enabled != this.enabled) {
            stateChanged = true;
        }

        this.enabled = enabled;
        updatePaints();
        return stateChanged;
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        this.alpha = alpha;
        updatePaints();
        // Redraws so the new alpha shows without waiting for another invalidation.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }
}
