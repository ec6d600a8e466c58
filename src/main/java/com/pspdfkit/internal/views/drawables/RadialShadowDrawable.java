/*
 * Draws a round button background sized to the largest circle that fits its bounds. From the
 * bottom up, the layers are: a radial shadow gradient, a filled circle inset by innerInset that
 * leaves only the shadow's outer ring showing, an optional centred inner drawable, and an optional
 * stroke ring. onBoundsChange computes the shared center and radius and rebuilds the gradient.
 * draw and setInnerDrawable read these values, so geometry is only correct once bounds have been
 * set.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.DimensionUtils;

public class RadialShadowDrawable extends Drawable {
    // Shadow gradient from opaque black through half-transparent black to fully transparent.
    @NonNull
    private static final int[] gradientColors = {-16777216, Integer.MIN_VALUE, 0};
    /**
     * Distance in px from the outer radius to the inner drawable's half-size. It is 12 dp plus
     * innerInset.
     */
    private final int innerDrawableInset;
    private final int innerInset;
    /**
     * Distance in px from the outer radius to the stroke circle. It is 4 dp plus innerInset.
     */
    private final int strokeInset;
    @Nullable
    private Drawable innerDrawable;
    @NonNull
    private final Paint fillPaint = new Paint();
    @NonNull
    private final Paint gradientPaint = new Paint();
    private int centerX;
    private int centerY;
    private float radius;
    @NonNull
    private final Paint strokePaint = new Paint();

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(@IntRange(from = 0, to = 255) int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Centres the drawable in a square of half-size radius minus innerDrawableInset. If called
     * before bounds are set, that size is negative, but onBoundsChange recomputes it when bounds
     * arrive.
     */
    public void setInnerDrawable(@NonNull Drawable drawable) {
        this.innerDrawable = drawable;
        int i = (int) (this.radius - ((float) this.innerDrawableInset));
        int i2 = this.centerX;
        int i3 = this.centerY;
        drawable.setBounds(i2 - i, i3 - i, i2 + i, i3 + i);
        invalidateSelf();
    }

    /**
     * A colour of 0 turns the stroke ring off, because draw skips it. The constructor starts with
     * 0.
     */
    public void setStrokeColor(@ColorInt int i) {
        this.strokePaint.setColor(i);
        invalidateSelf();
    }

    public RadialShadowDrawable(@NonNull Context context, @ColorInt int i) {
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(i);
        this.gradientPaint.setStyle(Paint.Style.FILL);
        this.gradientPaint.setAntiAlias(true);
        this.gradientPaint.setDither(true);
        this.innerInset = DimensionUtils.dpToPx(context, 4);
        this.innerDrawableInset = DimensionUtils.dpToPx(context, 12) + this.innerInset;
        this.strokeInset = DimensionUtils.dpToPx(context, 4) + this.innerInset;
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.strokePaint.setStrokeWidth((float) DimensionUtils.dpToPx(context, 3));
        this.strokePaint.setColor(0);
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(@NonNull Canvas canvas) {
        canvas.drawCircle((float) this.centerX, (float) this.centerY, this.radius, this.gradientPaint);
        canvas.drawCircle((float) this.centerX, (float) this.centerY, this.radius - ((float) this.innerInset), this.fillPaint);
        Drawable drawable = this.innerDrawable;
        if (drawable != null) {
            drawable.draw(canvas);
        }
        // The stroke is drawn last, so it lies over the inner drawable.
        if (this.strokePaint.getColor() != 0) {
            canvas.drawCircle((float) this.centerX, (float) this.centerY, this.radius - ((float) this.strokeInset), this.strokePaint);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    protected void onBoundsChange(@NonNull Rect rect) {
        super.onBoundsChange(rect);
        this.centerX = rect.centerX();
        this.centerY = rect.centerY();
        // The smaller half-side is used so the circle fits. For example, 100x80 bounds give radius
        // 40 and centre 50,40; if dpToPx maps 1 dp to 1 px, the inner drawable gets half-size 40 -
        // 16 = 24, which is 26,16,74,64.
        this.radius = Math.min(((float) rect.width()) / 2.0f, ((float) rect.height()) / 2.0f);
        // RadialGradient fixes its centre and radius when it is created, so it has to be rebuilt
        // on every bounds change.
        this.gradientPaint.setShader(new RadialGradient((float) this.centerX, (float) this.centerY, this.radius, gradientColors, (float[]) null, Shader.TileMode.CLAMP));
        Drawable drawable = this.innerDrawable;
        if (drawable != null) {
            int i = (int) (this.radius - ((float) this.innerDrawableInset));
            int i2 = this.centerX;
            int i3 = this.centerY;
            drawable.setBounds(i2 - i, i3 - i, i2 + i, i3 + i);
        }
    }
}
