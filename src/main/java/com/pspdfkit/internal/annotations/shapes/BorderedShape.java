package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.List;

/** Applies and stores the concept of a {@link BorderStyle} and {@link BorderEffect} to a shape. */
public abstract class BorderedShape extends BaseShape {
    @NonNull private BorderStyle borderStyle;
    @NonNull private BorderEffect borderEffect;

    private float borderEffectIntensity;
    @Nullable private List<Integer> dashArray;
    protected float scaledStrokeWidth;
    protected float scaledEffectIntensity;

    /**
     * Creates a new bordered shape.
     *
     * @param color Drawing color.
     * @param fillColor Drawing fill color. Shape's size will not be influenced by the fill color.
     * @param strokeWidth Stroke width at scale 1.
     * @param opacity Drawing opacity in [0, 1].
     * @param preset The border style preset to apply to the shape.
     */
    BorderedShape(
            @ColorInt final int color,
            @ColorInt final int fillColor,
            final float strokeWidth,
            @FloatRange(from = 0, to = 1) final float opacity,
            @NonNull final BorderStylePreset preset) {
        super(color, fillColor, strokeWidth, opacity);
        // This runs during construction, before setTransform, while scale is still -1, so the
        // cached scaled values computed now are negative until a transform is set.
        applyPreset(preset);
    }

    @Override
    protected void applyPaint(@NonNull Paint paint, @Nullable Paint fillPaint, float scale) {
        super.applyPaint(paint, fillPaint, scale);

        // These are set on every draw because callers may share one Paint between shapes.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeMiter(10f);
        paint.setStrokeCap(Paint.Cap.SQUARE);

        // A path effect left from an earlier dashed draw would otherwise carry over to this one.
        paint.setPathEffect(null);

        final float strokeWidth = RectUtils.transformLength(getStrokeWidth(), matrix) / scale;

        // A DASHED style with a null or empty dash array is drawn solid.
        if (getBorderStyle() == BorderStyle.DASHED && getDashArray() != null && getDashArray().size() > 0) {
            // Dash lengths are given in units of the stroke width.
            final float[] dashArray;

            if (getDashArray().size() >= 2) {
                // An odd number of entries is repeated once so the intervals come in on/off pairs.
                final int count = getDashArray().size();
                dashArray = new float[count % 2 == 0 ? count : count * 2];
                for (int i = 0; i < dashArray.length; ++i) {
                    // Example: dashes [3, 1] at a stroke width of 2 give intervals [6, 2], that is
                    // 6 drawn and 2 skipped.
                    dashArray[i] = getDashArray().get(i % count) * strokeWidth;
                }
            } else {
                // A single entry is used for both the on and off lengths, so [3] at a width of 2
                // gives [6, 6].
                dashArray = new float[2];
                dashArray[0] = getDashArray().get(0) * strokeWidth;
                dashArray[1] = getDashArray().get(0) * strokeWidth;
            }

            paint.setPathEffect(new DashPathEffect(dashArray, 0));
            // Butt caps keep dash lengths exact; square caps would lengthen each dash by the
            // stroke width and shrink the gaps.
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            paint.setPathEffect(null);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    /**
     * Define the style of the shape's border.
     *
     * @param borderStyle The new border style to set.
     */
    public void setBorderStyle(@NonNull final BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    /**
     * Define how the border will look like. This allows aesthetic transformations of a shapes border. A good example for
     * an aesthetic transformation is {@link BorderEffect#CLOUDY}.
     *
     * @param borderEffect The new border effect to set.
     */
    public void setBorderEffect(@NonNull final BorderEffect borderEffect) {
        this.borderEffect = borderEffect;
    }

    /**
     * Sets the dash array information for a border which is styled as dashed.
     *
     * @param dashArray The dashes definition for the border line.
     */
    public void setDashArray(@Nullable final List<Integer> dashArray) {
        this.dashArray = dashArray;
    }

    /**
     * Changes the intensity of the effect applied to the border. Note: For this change to take effect one needs to set
     * a matrix with {@link #setTransform(float, Matrix)} or a different scaling will always result in a border
     * intensity proportional to its size at scale 1.
     *
     * @param newIntensity The desired intensity of the border effect. This has no implications unless the border effect
     *     is {@link BorderEffect#CLOUDY} and the intensity is greater than 0.
     */
    public void setBorderEffectIntensity(float newIntensity) {
        if (this.borderEffectIntensity != newIntensity) {
            this.borderEffectIntensity = newIntensity;

            // onMatrixChanged recomputes scaledEffectIntensity from the new intensity.
            onMatrixChanged();
        }
    }

    /**
     * Fast way to configure the all properties of the shape with one call.
     *
     * @param newPreset The border preset to use with this shape.
     */
    public void applyPreset(@NonNull final BorderStylePreset newPreset) {
        setBorderStyle(newPreset.getBorderStyle());
        setBorderEffect(newPreset.getBorderEffect());
        setBorderEffectIntensity(newPreset.getBorderEffectIntensity());
        setDashArray(newPreset.getDashArray());
        // Called explicitly because setBorderEffectIntensity recomputes only when the intensity
        // differs, and the stroke-based values still need refreshing.
        onMatrixChanged();
    }

    @Override
    protected void onMatrixChanged() {
        // Both values are in view units divided by scale, matching the width used in applyPaint.
        scaledStrokeWidth = RectUtils.transformLength(getStrokeWidth(), matrix) / scale;
        // the effect intensity is absolute to the viewport so it needs to be scaled based on the current scale
        scaledEffectIntensity = RectUtils.transformLength(getBorderEffectIntensity(), matrix) / scale;
    }

    @NonNull
    public BorderEffect getBorderEffect() {
        return borderEffect;
    }

    public float getBorderEffectIntensity() {
        return borderEffectIntensity;
    }

    @NonNull
    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    @Nullable
    public List<Integer> getDashArray() {
        return dashArray;
    }

    /**
     * Helper method that tells us if we have a border.
     *
     * @return {@code true} if the border preset values define a border of {@code false} otherwise.
     */
    protected final boolean hasBorder() {
        return getBorderStyle() != BorderStyle.NONE || getBorderEffect() != BorderEffect.NO_EFFECT;
    }

    /**
     * Helper method that tells us if we have a cloudy border effect.
     *
     * @return {@code true} if the border preset values define a cloudy effect with intensity greater than zero,
     *     {@code false} otherwise.
     */
    protected final boolean isCloudy() {
        return getBorderEffect() == BorderEffect.CLOUDY && getBorderEffectIntensity() > 0;
    }

    /**
     * Draws text that is scaled to the provided scale factor. Import for text that could be scaled to a canvas that only
     * contains a scaled form of the page.
     */
    protected void drawScaledText(@NonNull Canvas canvas, float scale, String text, float x, float y) {
        // The scale is concatenated without save or restore, so it stays on the canvas after
        // return; callers must save and restore the canvas around this call.
        if (scale != 1f) {
            // Scale the canvas before drawing the text.
            final Matrix savedMatrix = new Matrix();
            savedMatrix.setScale(scale, scale);
            canvas.concat(savedMatrix);
        }
        // textPaint exists only after setMeasurementScale has been called.
        canvas.drawText(text, x, y, textPaint);
    }
}
