package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.LicenseManager;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;
import com.pspdfkit.ui.fonts.Font;

/**
 * Implements the base state and base drawing logic for creating graphics in the SDK. A subclass needs to implement
 * {@link #drawContent(Canvas, Paint, Paint, float)} to actually draw anything.
 */
public abstract class BaseShape implements AnnotationShape {

    @ColorInt private int color;

    @ColorInt private int fillColor;

    @FloatRange(from = 0, to = 1)
    private float opacity;

    @FloatRange(from = 0, to = 1)
    private float fillOpacity;

    @FloatRange(from = 0)
    private float strokeWidth;

    @NonNull private State state = State.IN_PROGRESS;
    /**
     * -1 means no transform has been set yet; PointsShape skips measuring until scale is positive.
     */
    protected float scale = -1f;

    @NonNull protected Matrix matrix = new Matrix();
    /**
     * This forces the first setTransform to apply and notify subclasses, even when the new matrix
     * equals the identity matrix this field starts with.
     */
    private boolean matrixSet = false;

    @Nullable protected Paint textPaint = null;

    @Nullable protected MeasurementProperties measurementScale = null;

    private boolean visible = true;

    @Nullable protected String label = null;

    /**
     * Create a new {@link Paint} useful for drawing the fill of shapes. Alpha, color, fillPaint styles etc. will be
     * changed based on the settings.
     *
     * @return The fill paint to use.
     */
    @NonNull
    public static Paint createFillPaint() {
        final Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        return fillPaint;
    }

    /**
     * Create a new {@link Paint} useful for drawing the stroked paths. Alpha, color, fillPaint styles etc. will be
     * changed based on the settings.
     *
     * @return The stroke paint to use.
     */
    @NonNull
    public static Paint createStrokePaint() {
        final Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        return strokePaint;
    }

    /**
     * Creates a new base shape.
     *
     * @param color Drawing color.
     * @param fillColor Fill color.
     * @param strokeWidth Default stroke width.
     * @param opacity Drawing opacity in [0, 1].
     */
    BaseShape(
            @ColorInt final int color,
            @ColorInt final int fillColor,
            @FloatRange(from = 0) final float strokeWidth,
            @FloatRange(from = 0, to = 1) final float opacity) {
        this.color = color;
        this.fillColor = fillColor;
        this.opacity = opacity;
        // Fill opacity starts equal to stroke opacity until setOpacities changes it.
        this.fillOpacity = opacity;
        this.strokeWidth = strokeWidth;
    }

    @NonNull
    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(@NonNull final State state) {
        this.state = state;
    }

    @Override
    public final void drawScaled(
            @NonNull final Canvas canvas,
            @NonNull final Paint paint,
            @Nullable final Paint fillPaint) {
        if (!isDrawable()) {
            return;
        }

        // For an already scaled canvas, the width is divided by scale and the content is drawn at
        // 1. Example: a width that transforms to 4 at scale 2 becomes 2 here, and the canvas
        // scales it back to 4.
        applyPaint(paint, fillPaint, scale);
        drawContent(canvas, paint, fillPaint, 1);
    }

    @Override
    public final void drawUnscaled(
            @NonNull final Canvas canvas, @NonNull final Paint paint, @Nullable final Paint fillPaint) {
        if (!isDrawable()) {
            return;
        }

        applyPaint(paint, fillPaint, 1);
        // For an unscaled canvas, the width is left undivided and drawContent multiplies the
        // coordinates by scale instead.
        drawContent(canvas, paint, fillPaint, scale);
    }

    /**
     * Applies the relevant changes to the paint. If overriding this method, ensure that {@code
     * super.applyPaint(paint, fillPaint, scale)} is called, otherwise significant portions of the shape's current state
     * might be ignored.
     *
     * @param paint Paint whose settings will be changed.
     * @param fillPaint Paint whose settings will be changed.
     * @param scale The scale of the provided canvas.
     * @see #setColor(int)
     * @see #setFillColor(int)
     * @see #setStrokeWidth(float)
     * @see #setOpacities(float, float)
     */
    protected void applyPaint(@NonNull Paint paint, @Nullable Paint fillPaint, float scale) {
        // Apply new colors and alpha.
        paint.setColor(color);
        // Opacity in [0, 1] is mapped to an alpha in [0, 255]; for example, 0.5 gives round(127.5)
        // = 128.
        paint.setAlpha(Math.round(opacity * 255f));

        // Also update the fillPaint if necessary to ensure correct colors and alpha.
        if (fillPaint != null) {
            fillPaint.setColor(fillColor);
            // setColor already applied the color's own alpha. Color.TRANSPARENT is 0, so
            // overriding its alpha would paint an opaque black fill instead of no fill.
            if (fillColor != Color.TRANSPARENT) {
                fillPaint.setAlpha(Math.round(fillOpacity * 255f));
            }
        }

        // The stroke width is transformed by the matrix and then divided by scale, so it keeps its
        // size relative to the page at any zoom.
        paint.setStrokeWidth(RectUtils.transformLength(getStrokeWidth(), matrix) / (float) scale);

        if (textPaint != null) {
            // The text follows the stroke color and alpha; a hidden shape keeps its color but
            // draws its text with alpha 0.
            textPaint.setColor(paint.getColor());
            if (visible) {
                textPaint.setAlpha(paint.getAlpha());
            } else {
                textPaint.setAlpha(0);
            }
        }
    }

    /**
     * Sets the color of the shape to the new value. This color is used for any outlines.
     *
     * @param newColor The new color as a color integer.
     */
    public void setColor(@ColorInt final int newColor) {
        this.color = newColor;
    }

    /**
     * Define a fill color for the shape.
     *
     * @param newFillColor The fill color to set.
     */
    public void setFillColor(@ColorInt final int newFillColor) {
        this.fillColor = newFillColor;
    }

    /**
     * Set the width of the strokes that are applied for this shape. Note: The actual applied width will be calculated
     * by scaling it based on the current matrix and rendering scale. This is to ensure that when a shape is rendered at
     * different scales only the proportional line thickness between shape size and canvas size stays the same.
     *
     * @param strokeWidth The new default stroke width.
     */
    public void setStrokeWidth(final float strokeWidth) {
        if (this.strokeWidth != strokeWidth) {
            this.strokeWidth = strokeWidth;
            // Subclasses recompute cached widths derived from the stroke width in onMatrixChanged.
            onMatrixChanged();
        }
    }

    /**
     * Changes the alpha values for this shape. Opacities are values between 0 and 1, where a value of 0 represents
     * full transparency, and 1 represents opacity (or lack of transparency).
     *
     * @param newOpacity The opacity of the outer shape.
     * @param newFillOpacity The opacity of the inner shape, if a fill color is defined.
     * @return {@code true} if the opacity values changed and {@code false} otherwise.
     */
    public boolean setOpacities(
            @FloatRange(from = 0, to = 1) final float newOpacity,
            @FloatRange(from = 0, to = 1) final float newFillOpacity) {
        // This only stores the values; it triggers no redraw, and callers use the return value to
        // decide whether to redraw.
        if (this.opacity != newOpacity || this.fillOpacity != newFillOpacity) {
            this.opacity = newOpacity;
            this.fillOpacity = newFillOpacity;

            return true;
        }

        return false;
    }

    /** Makes the shape invisible by setting the annotation opacity to 0. */
    @Override
    public void hide() {
        // Only the opacities change here; the text visibility flag is left alone.
        setOpacities(0, 0);
    }

    /**
     * Sets the shape to be visible or not. Visibility only includes the shape's text.
     *
     * @param visible Whether the shape should be visible or not.
     * @return {@code true} if the shape's visibility has changed, {@code false} otherwise.
     */
    public boolean setVisible(final boolean visible) {
        if (visible != this.visible) {
            // Force re-creation of the measurement text.
            onShapeChanged();
            this.visible = visible;
            return true;
        }
        return false;
    }

    /**
     * Sets the scale and the matrix for the graphic. The graphic will take the matrix and the scale into account for
     * drawing. Changes to the matrix are immediately propagated to subclasses as well.
     *
     * @param newScale The updated scale the graphic is rendered at.
     * @param newMatrix The updated matrix to use for graphics operation.
     * @return True if either the scale or the matrix changed, false otherwise.
     */
    @Override
    public boolean setTransform(final float newScale, @NonNull final Matrix newMatrix) {
        boolean changed = false;

        // Floats are compared exactly, so any tiny change counts as a change.
        if (this.scale != newScale) {
            this.scale = newScale;
            changed = true;
        }

        if (!matrixSet || !this.matrix.equals(newMatrix)) {
            matrixSet = true;
            // The matrix values are copied, so the caller may keep reusing its Matrix. Subclasses
            // and the text size are updated only after the copy, so they read the new matrix and
            // scale.
            this.matrix.set(newMatrix);
            onMatrixChanged();
            changed = true;
            updateTextSize();
        }

        return changed;
    }

    /**
     * Measurement-annotations can have a diameter or surface-area Drawn above the shape. This method defines the
     * MeasurementProperties to calculate the value.
     *
     * @param measurementScale The measurement scale.
     */
    public void setMeasurementScale(@NonNull final MeasurementProperties measurementScale) {
        // Initialize text paint.
        if (textPaint == null) {
            // The text paint is created lazily and only once; before a measurement scale is set,
            // updateTextSize returns early and no text is drawn.
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(
                    ((Font) LicenseManager.getInstance().getFontManager().getDefaultFont()).getDefaultTypeface());
        }
        // Properties are compared by reference, so an equal but distinct instance still triggers a
        // recalculation.
        if (this.measurementScale != measurementScale) {
            this.measurementScale = measurementScale;
            onShapeChanged();
        }
    }

    /**
     * Annotations can have a label drawn on top of the shape.
     *
     * @param label The label to draw.
     */
    public void setLabel(@NonNull final String label) {
        // This triggers no recalculation; the next onShapeChanged with a measurement result
        // overwrites this label.
        this.label = label;
    }

    /**
     * The outer color with which this shape will be drawn.
     *
     * @return The outer color as a color integer.
     */
    public int getColor() {
        return color;
    }

    /**
     * The color with which this shapes inside will be filled if it has a closed area defined. Will be ignored for shapes
     * without any defined area or which shouldn't be filled.
     *
     * @return The inner color as a color integer.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Return stroke width of the shape.
     *
     * @return The outer stroke width.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Whether the shape is fully opaque or not. Note: Shapes where only one of the opacities is set to 1 are considered
     * as having transparency.
     *
     * @return true if this shape has transparency.
     */
    public boolean hasTransparency() {
        return opacity < 1 || fillOpacity < 1;
    }

    /** @return The alpha value for the outer path. */
    @FloatRange(from = 0, to = 1)
    public float getOpacity() {
        return opacity;
    }

    /** @return The alpha value for the inner path. */
    @FloatRange(from = 0, to = 1)
    public float getFillOpacity() {
        return fillOpacity;
    }

    @Nullable
    public MeasurementProperties getMeasurementScale() {
        return measurementScale;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    /**
     * Called when the matrix for scaling and drawing the graphic changed.
     *
     * <p>This will be called after the new matrix has been put into {@link #matrix} and it is safe to query it as well
     * as the current scale.
     */
    protected void onMatrixChanged() {}

    /**
     * Called when the shape changes.
     *
     * <p>This will be called after the change has been applied.
     */
    public void onShapeChanged() {}

    /**
     * Derived classes should set the {@link Paint} instances to draw the shape and draw it on the canvas. A call to
     * {@link #applyPaint(Paint, Paint, float)} has been done before calling this method and the paint is ready for use.
     *
     * @param canvas Canvas object to draw on.
     * @param paint The paint object to draw on.
     * @param fillPaint The paint object for the fill to draw on.
     * @param scale The scale the provided canvas is scaled at. This is usually either 1 for a non-scaled canvas or the
     *     current {@link #scale} for a canvas that includes scaling.
     */
    protected abstract void drawContent(
            @NonNull Canvas canvas,
            @NonNull Paint paint,
            @Nullable Paint fillPaint,
            float scale);

    /**
     * Checks whether the shape has enough information to be drawable. This will be called in {@link #drawScaled(Canvas,
     * Paint, Paint)} and {@link #drawUnscaled(Canvas, Paint, Paint)} before {@link
     * #drawContent(Canvas, Paint, Paint, float)} is called.
     *
     * @return {code true} If the shape has enough data to draw something.
     */
    protected boolean isDrawable() {
        return true;
    }

    private void updateTextSize() {
        if (textPaint == null) {
            // return early as recreating the transformation matrix is a heavy operation
            return;
        }
        // A base text size of 18 is scaled by the matrix and scale, so the label keeps its size
        // relative to the page when zooming.
        final float targetTextSize = RectUtils.calculateScaledTextSize(18f, matrix, scale);
        textPaint.setTextSize(targetTextSize);
    }
}
