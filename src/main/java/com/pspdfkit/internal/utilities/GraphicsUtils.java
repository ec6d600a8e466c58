package com.pspdfkit.internal.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.utils.EdgeInsets;

import java.io.ByteArrayOutputStream;

/**
 * Static geometry and color helpers. Methods that say so expect rects whose top is greater than
 * bottom (y grows upward). The others use Android's usual top-below-bottom layout.
 */
public final class GraphicsUtils {

    /**
     * Offsets are added per edge, not inset: (0, 0, 10, 10) plus (1, 2, 3, 4) gives (1, 2, 13,
     * 14).
     */
    public static void addRectOffsets(@NonNull RectF original, @NonNull RectF offsets) {
        original.left += offsets.left;
        original.top += offsets.top;
        original.right += offsets.right;
        original.bottom += offsets.bottom;
    }

    /**
     * Applies the edge insets to a rect whose top is greater than its bottom.
     */
    public static void applyEdgeInsets(@NonNull RectF rect, @NonNull EdgeInsets insets) {
        // With top above bottom, each edge moves inward: (0, 100, 50, 0) with all insets 5 becomes
        // (5, 95, 45, 5).
        rect.left += insets.left;
        rect.top -= insets.top;
        rect.right -= insets.right;
        rect.bottom += insets.bottom;
    }

    /**
     * Mutates rectToConstrain in place, for rects with top below bottom. When the rect fits on an
     * axis, at most one of the two shifts applies and the size is kept.
     */
    public static void constrainRect(@NonNull RectF rectToConstrain, @NonNull RectF confinement) {
        float boxWidth = confinement.width();
        float rectWidth = rectToConstrain.width();

        // If wider than the confinement, overhang equally on both sides of [0, confinement width].
        if (rectWidth > boxWidth) {
            // Example: width 120 in a 100 wide box gives delta 10, so left -10 and right 110.
            float delta = (rectWidth - boxWidth) / 2f;
            rectToConstrain.left = -delta;
            rectToConstrain.right = boxWidth + delta;
        } else {
            // If out on the left, move it to the confinement's left edge.
            if (rectToConstrain.left < confinement.left) {
                float delta = confinement.left - rectToConstrain.left;
                rectToConstrain.left = confinement.left;
                rectToConstrain.right += delta;
            }
            // If out on the right, move it to the confinement's right edge.
            if (rectToConstrain.right > confinement.right) {
                float delta = rectToConstrain.right - confinement.right;
                rectToConstrain.right = confinement.right;
                rectToConstrain.left -= delta;
            }
        }
        // Height is read after the horizontal pass, which never changes it.
        float rectHeight = rectToConstrain.height();
        float boxHeight = confinement.height();
        if (rectHeight > boxHeight) {
            float delta = (rectHeight - boxHeight) / 2f;
            rectToConstrain.top = -delta;
            rectToConstrain.bottom = boxHeight + delta;
        } else {
            if (rectToConstrain.top < confinement.top) {
                float delta = confinement.top - rectToConstrain.top;
                rectToConstrain.top = confinement.top;
                rectToConstrain.bottom += delta;
            }
            if (rectToConstrain.bottom > confinement.bottom) {
                float delta = rectToConstrain.bottom - confinement.bottom;
                rectToConstrain.bottom = confinement.bottom;
                rectToConstrain.top -= delta;
            }
        }
    }

    /**
     * Transform rectangle inside another rect, maintaining source rect ratio and keeping it in a center mode.
     * Both rects are expected to have their top greater than their bottom.
     *
     * @param result  The container for which we want to fit the rect within.
     * @param boxRect The rectangle to be transformed.
     * @return The the transformed rect.
     */
    @NonNull
    public static RectF fitAspectRect(@NonNull RectF result, @NonNull RectF boxRect, boolean scale) {
        // RectF.height() is negative when top is above bottom, so it is negated to get positive
        // heights.
        final float boxWidth = boxRect.width();
        final float boxHeight = negativeHeight(boxRect);
        final float resultWidth = result.width();
        final float resultHeight = negativeHeight(result);

        // If we should not scale, then just keep given rectangle if it is smaller.
        if (!scale && boxWidth < resultWidth && boxHeight < resultHeight) {
            // Without scaling, a strictly smaller rect comes back as a copy in its original
            // position, not centered.
            return new RectF(boxRect);
        }

        // Which edge will we pick for our scaling.
        final float scaleFactor = boxWidth / boxHeight >= resultWidth / resultHeight ? resultWidth / boxWidth : resultHeight / boxHeight;

        // Apply scaling factor as new width/height.
        float scaledWidth = boxWidth * scaleFactor;
        // Wider rects scale to the container width, taller ones to its height. Example: 200x100
        // into 100x100 gives factor 0.5 and a 100x50 rect.
        float scaledHeight = boxHeight * scaleFactor;

        // Get the center codes of the parent and child.
        float boxCenterX = result.left + (resultWidth - scaledWidth) / 2;
        // Subtracted because y grows upward. The 100x50 example sits 25 below the container top.
        float boxCenterY = result.top - (resultHeight - scaledHeight) / 2;

        // The result again has top above bottom.
        return new RectF(boxCenterX, boxCenterY, boxCenterX + scaledWidth, boxCenterY - scaledHeight);
    }

    /**
     * Transform rectangle inside another rect, maintaining source rect ratio and keeping it in a center mode.
     * And fitting always inside.
     *
     * @param result  The container for which we want to fit the rect within.
     * @param boxRect The rectangle to be transformed.
     * @return The the transformed rect.
     */
    @NonNull
    public static RectF fitCenterRect(@NonNull RectF result, @NonNull RectF boxRect) {
        // Only a strictly smaller rect is returned unchanged. An equal-size rect goes through
        // scaling with factor 1 and is centered.
        if (boxRect.width() < result.width() && boxRect.height() < result.height()) {
            return new RectF(boxRect);
        }

        // Which edge will we pick for our scaling.
        final float scaleFactor = boxRect.width() / boxRect.height() >= result.width() / result.height() ? result.width() / boxRect.width() : result.height() / boxRect.height();

        // Apply scaling factor as new width/height.
        final float scaledWidth = boxRect.width() * scaleFactor;
        final float scaledHeight = boxRect.height() * scaleFactor;

        // Get the center codes of the parent and child.
        float boxCenterX = result.left + (result.width() - scaledWidth) / 2;
        // Added here because this method works on top-below-bottom rects.
        float boxCenterY = result.top + (result.height() - scaledHeight) / 2;

        return new RectF(boxCenterX, boxCenterY, boxCenterX + scaledWidth, boxCenterY + scaledHeight);
    }

    private static float negativeHeight(RectF result) {
        return -result.height();
    }

    /**
     * Constrains boxRect inside result in place, for rects whose top is greater than their bottom.
     *
     * @param boxRect The rectangle to constrain.
     * @param result  The confinement.
     */
    public static void constrainRectInverted(@NonNull RectF boxRect, @NonNull RectF result) {
        // first lets check the width.
        float boxWidth = boxRect.width();
        float resultWidth = result.width();

        // If wider than the confinement, overhang equally on both sides of [0, confinement width].
        if (boxWidth > resultWidth) {
            float delta = (boxWidth - resultWidth) / 2f;
            boxRect.left = -delta;
            boxRect.right = resultWidth + delta;
        } else {
            // If out on the left, move it to the confinement's left edge.
            if (boxRect.left < result.left) {
                float delta = result.left - boxRect.left;
                boxRect.left = result.left;
                boxRect.right += delta;
            }
            // If out on the right, move it to the confinement's right edge.
            if (boxRect.right > result.right) {
                float delta = boxRect.right - result.right;
                boxRect.right = result.right;
                boxRect.left -= delta;
            }
        }
        // Vertical measurement inverts top and bottom values.
        float boxHeight = boxRect.top - boxRect.bottom;
        // Top minus bottom keeps heights positive for these rects.
        float resultHeight = result.top - result.bottom;
        if (boxHeight > resultHeight) {
            float delta = (boxHeight - resultHeight) / 2f;
            // Overhang is centered around 0 to resultHeight: height 120 in 100 gives top 110 and
            // bottom -10.
            boxRect.top = resultHeight + delta;
            boxRect.bottom = -delta;
        } else {
            // If out on the top, move it down to the confinement's top edge.
            if (boxRect.top > result.top) {
                // When the rect fits, only one of these two shifts can apply, and the height is
                // kept.
                float delta = boxRect.top - result.top;
                boxRect.top = result.top;
                boxRect.bottom -= delta;
            }
            // If out on the bottom, move it up to the confinement's bottom edge.
            if (boxRect.bottom < result.bottom) {
                float delta = result.bottom - boxRect.bottom;
                boxRect.bottom = result.bottom;
                boxRect.top += delta;
            }
        }
    }

    /**
     * Transforms already existing path to a path using given matrix (scale/rotate/translate).
     */
    public static void transformPath(@NonNull Path source, @NonNull Path dest, @NonNull Matrix matrix) {
        // Make a copy to not change the original object.
        dest.set(source);

        // Transform it to the given matrix.
        dest.transform(matrix);
    }

    /**
     * Generate a new rect of the given width/height centered on the given point, with top greater than bottom.
     *
     * @param x      Center x
     * @param y      Center y
     * @param width  Box intrinsic width
     * @param height Box intrinsic height
     * @return The rect centered on the given point.
     */
    @NonNull
    public static RectF createRectFromCenter(float x, float y, float width, float height) {
        // Example: center (10, 10) with size 4 by 2 gives (8, 11, 12, 9).
        float halfWidth = width / 2F;
        float halfHeight = height / 2F;

        // Assuming right position is plus halfWidth.
        return new RectF(x - halfWidth, y + halfHeight, x + halfWidth, y - halfHeight);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is returned, not a copy, so recycling it affects the
            // drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as ColorDrawable (-1), are drawn into a 1x1
        // bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // As a side effect, the drawable's bounds stay set to the bitmap size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Converts the given color to grayscale, keeping the alpha channel.
     *
     * @param color The color to transform
     * @return The transformed color
     */
    public static @ColorInt int toGrayscale(@ColorInt int color) {
        // The integer weights sum to 100, so white stays 255. Pure red gives 255 * 30 / 100 = 76.
        int intensity = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
        return Color.argb(Color.alpha(color), intensity, intensity, intensity);
    }

    /**
     * Invert color code to its negative equivalent.
     *
     * @param color The color which we want to invert.
     * @return Color which is with RGB components flipped from each channel maximum. For example - blue color will flip into it's negative - yellow.
     */
    public static @ColorInt int invertColor(@ColorInt int color) {
        int flipMask = 0x00FFFFFF;
        // XOR with 0x00FFFFFF flips the RGB bytes and leaves alpha alone: 0xFF0000FF becomes
        // 0xFFFFFF00.
        int flippedColor = flipMask ^ color;
        return Color.argb(Color.alpha(color), Color.red(flippedColor), Color.green(flippedColor), Color.blue(flippedColor));
    }

    /**
     * Inverts the color and/or converts it to grayscale, keeping the alpha channel.
     *
     * @param malformedColor the color to process.
     * @return transformed or non-transformed color.
     */
    public static @ColorInt int processColor(@ColorInt int malformedColor, boolean isToGrayscale, boolean isInvertColors) {
        int color = malformedColor;

        // Invert runs before grayscale, the same order as the combined color matrix.
        if (isInvertColors) {
            color = GraphicsUtils.invertColor(color);
        }

        if (isToGrayscale) {
            color = GraphicsUtils.toGrayscale(color);
        }

        return color;
    }

    /** Returns the graphics matrix to convert the bitmap colors to grayscale. */
    public static ColorMatrix createGrayscaleMatrix() {
        // A 4x5 row-major matrix. Each RGB row uses the toGrayscale weights, and the last row
        // passes alpha through.
        return new ColorMatrix(new float[] {0.3F, 0.59F, 0.11F, 0f, 0f, 0.3F, 0.59F, 0.11F, 0f, 0f, 0.3F, 0.59F, 0.11F, 0f, 0f, 0f, 0f, 0f, 1f, 0f});
    }

    /**
     * @param isToGrayscale If the colors should be changed to grayscale.
     * @param isInvertColors If the colors should be inverted.
     * @return The graphics matrix to convert the bitmap colors to grayscale and / or inverted.
     * If none of them is true, the method returns <code>null</code>.
     */
    @Nullable
    public static ColorFilter createColorFilter(boolean isToGrayscale, boolean isInvertColors) {
        // If nothing is being changed, return null.
        if (!isToGrayscale && !isInvertColors) {
            // Null means callers draw without any filter.
            return null;
        }

        return new ColorMatrixColorFilter(createColorMatrix(isToGrayscale, isInvertColors));
    }

    @NonNull
    public static ColorMatrix createColorMatrix(boolean isToGrayscale, boolean isInvertColors) {
        final ColorMatrix colorMatrix;
        if (isToGrayscale && isInvertColors) {
            // Negated weights plus 255 give 255 minus gray. Since the weights sum to 1, this
            // equals inverting first and then graying.
            colorMatrix = createNegativeGrayscaleMatrix();
        } else if (isInvertColors) {
            colorMatrix = createInvertColorMatrix();
        } else if (isToGrayscale) {
            colorMatrix = createGrayscaleMatrix();
        } else {
            // Both doesn't change the bitmap colors, return an idempotent color matrix.
            colorMatrix = new ColorMatrix();
        }
        return colorMatrix;
    }

    /** This method returns the graphics matrix which will first invert the colors and then convert them to grayscale. */
    private static ColorMatrix createNegativeGrayscaleMatrix() {
        return new ColorMatrix(new float[] {
                -0.3F,
                -0.59F,
                -0.11F,
                0.0F,
                255F,
                -0.3F,
                -0.59F,
                -0.11F,
                0.0F,
                255F,
                -0.3F,
                -0.59F,
                -0.11F,
                0.0F,
                255F,
                0f,
                0f,
                0f,
                1f,
                0f,
        });
    }

    /** Returns the graphics matrix to invert the colors. */
    private static ColorMatrix createInvertColorMatrix() {
        // Each RGB channel becomes 255 minus itself; alpha is unchanged.
        return new ColorMatrix(new float[] {
                -1.0F,
                0.0F,
                0.0F,
                0.0F,
                255F,
                0.0F,
                -1.0F,
                0.0F,
                0.0F,
                255F,
                0.0F,
                0.0F,
                -1.0F,
                0.0F,
                255F,
                0f,
                0f,
                0f,
                1f,
                0f,
        });
    }

    @NonNull
    public static String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // DEFAULT inserts line breaks. decodeBase64Bitmap decodes with flag 0, which is DEFAULT
        // and accepts them.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    @NonNull
    public static Bitmap decodeBase64Bitmap(String input) {
        byte[] decodedByte = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public static @NonNull PointF getRectCenter(@NonNull RectF rect) {
        return new PointF(rect.centerX(), rect.centerY());
    }

    /**
     * Constrains the passed size to an upper bound.
     *
     * @param size The desired size in a width or height dimension.
     * @param maximumDimension The maximum dimension, or -1 if unknown. Values of 30000 and above are ignored.
     * @param bounds Cached bounds. If they exceed 2048 in any dimension, a limit of 4096 is used instead of 2048.
     * @return The constrained size.
     */
    public static int clampBitmapDimension(int size, int maximumDimension, @Nullable Rect bounds) {
        // A maximumDimension of -1, or 30000 and above, counts as unknown. For size 5000: max 1024
        // gives 1024, unknown with 3000 px bounds gives 4096, and unknown with 1000 px or null
        // bounds gives 2048.
        final int tilingLimit;
        if (maximumDimension != -1 && maximumDimension < 30000) {
            tilingLimit = Math.min(size, maximumDimension);
        } else {
            // For large bounds, allow larger tiles.
            if (bounds != null && Math.max(bounds.width(), bounds.height()) > 2048) {
                tilingLimit = Math.min(4096, size);
            } else {
                tilingLimit = Math.min(2048, size);
            }
        }
        return tilingLimit;
    }

    /**
     * Same as {@link #clampBitmapDimension(int, int, Rect)}.
     */
    public static int clampBitmapSize(int size, int maximumDimension, @Nullable Rect bounds) {
        // Thresholds must match clampBitmapDimension, which repeats this logic.
        final int tilingLimit;
        if (maximumDimension != -1 && maximumDimension < 30000) {
            tilingLimit = Math.min(size, maximumDimension);
        } else {
            // For large bounds, allow larger tiles.
            if (bounds != null && Math.max(bounds.width(), bounds.height()) > 2048) {
                tilingLimit = Math.min(4096, size);
            } else {
                tilingLimit = Math.min(2048, size);
            }
        }
        return tilingLimit;
    }
}
