package com.pspdfkit.internal.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import java.util.List;

/**
 * Static color helpers. Contrast helpers measure against the color made opaque, because
 * ColorUtils.calculateContrast rejects a translucent background.
 */
public class ColorHelper {

    /**
     * Sets the alpha value of a color.
     */
    public static @ColorInt int setColorAlpha(@ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        // Only the alpha byte is replaced and RGB is kept, so 0x80FF0000 with alpha 255 gives
        // 0xFFFF0000.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Returns whichever of the two colors has the higher contrast against the base color.
     *
     * @return {@code color1} if its contrast is higher, {@code color2} otherwise.
     */
    private static @ColorInt int pickHigherContrast(@ColorInt int color1, @ColorInt int color2, @ColorInt int baseColor) {
        // If color1 has no higher contrast than color2, use color2.
        boolean use2 = !(ColorUtils.calculateContrast(color1, baseColor) > ColorUtils.calculateContrast(color2, baseColor));
        // Callers that pass black then white therefore get white when the two contrasts are equal.
        return use2 ? color2 : color1;
    }

    public static void applyStatusBarColor(@Nullable Window window, @ColorInt int color) {
        if (window == null) {
            return;
        }
        // setStatusBarColor only takes effect when system bar backgrounds are drawn and
        // translucent status is cleared, so both flag changes come before it. A null window is a
        // no-op.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    /**
     * Get readable color (high contrast) for text that needs to be drawn on a specific background.
     *
     * @param context The context to generate the color for.
     * @param color   The background Color
     * @return The best matching text color which has at least 7:1 ratio to the color passed in.
     */
    public static @ColorInt int resolveReadableColor(@NonNull Context context, @ColorInt int color) {
        // Use default text colors as candidates.
        int[] attrs = new int[] {android.R.attr.colorForeground, android.R.attr.colorForegroundInverse};
        // Missing theme attributes fall back to black and white. The TypedArray is recycled right
        // after reading and must not be touched afterwards.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
        int colorForeground = typedArray.getColor(0, Color.BLACK);
        int colorForegroundInverse = typedArray.getColor(1, Color.WHITE);
        typedArray.recycle();

        //  Ignore alpha
        @ColorInt
        int opaqueBaseColor = Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));

        // Pick color that has max contrast against the given base color.
        @ColorInt
        int pickedColor = pickHigherContrast(colorForeground, colorForegroundInverse, opaqueBaseColor);

        // Calculate the minimum alpha we need to make the color at least 7:1 contrast and apply that to the picked color.
        int minimumAlpha = ColorUtils.calculateMinimumAlpha(pickedColor, opaqueBaseColor, 7f);
        // calculateMinimumAlpha returns -1 when no alpha reaches 7:1. The picked color is then
        // returned as it is, the best available.
        return minimumAlpha >= 0 ? ColorUtils.setAlphaComponent(pickedColor, minimumAlpha) : pickedColor;
    }

    /**
     * Get readable color (black or white, high contrast) for text that needs to be drawn on the given background.
     *
     * @return The best matching text color which has at least 7:1 ratio to the color passed in.
     */
    public static @ColorInt int getContrastColorWithMinAlpha(@ColorInt int color) {
        // Ignore alpha
        @ColorInt
        int opaqueBaseColor = Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));

        // Pick color that has max contrast against the given base color.
        @ColorInt
        int pickedColor = pickHigherContrast(Color.BLACK, Color.WHITE, opaqueBaseColor);

        // Calculate the minimum alpha we need to make the color at least 7:1 contrast and apply that to the picked color.
        int minimumAlpha = ColorUtils.calculateMinimumAlpha(pickedColor, opaqueBaseColor, 7f);
        // On -1 the plain black or white is returned, fully opaque.
        return minimumAlpha >= 0 ? ColorUtils.setAlphaComponent(pickedColor, minimumAlpha) : pickedColor;
    }

    /**
     * Picks black or white, whichever has the higher contrast against the opaque version of the given color.
     */
    public static int getContrastColor(@ColorInt int color) {
        // Unlike getContrastColorWithMinAlpha, the result is always fully opaque black or white.
        return pickHigherContrast(Color.BLACK, Color.WHITE, Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Obtain opaque version (set's alpha to 255) of given color. Clear colors are returned unchanged.
     *
     * @param color The semi transparent color
     * @return The opaque version of given color.
     */
    public static @ColorInt int makeOpaque(@ColorInt int color) {
        // Only 0x00000000 counts as clear. A zero-alpha color with RGB, such as 0x00FF0000,
        // becomes opaque red.
        if (color == Color.TRANSPARENT) {
            return Color.TRANSPARENT;
        } else {
            return ColorUtils.setAlphaComponent(color, 0xFF);
        }
    }

    /**
     * Brighten a color by the specified amount
     */
    public static int brighten(int color, float amount) {
        // The amount is added in the 0..1 range and capped only above. Red 100 with 0.5 gives
        // (0.392 + 0.5) * 255 = 227, and red 200 gives 255. Alpha is kept.
        int r = (int) (Math.min(Color.red(color) / 255.f + amount, 1.0f) * 255);
        int g = (int) (Math.min(Color.green(color) / 255.f + amount, 1.0f) * 255);
        int b = (int) (Math.min(Color.blue(color) / 255.f + amount, 1.0f) * 255);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Returns true if the color is either transparent or opaque.
     *
     * @param color The color to check
     * @return True if the color is transparent or opaque, false otherwise.
     */
    public static boolean isFullyOpaqueOrClear(@ColorInt int color) {
        // Again only 0x00000000 counts as clear, so 0x00FFFFFF returns false.
        return Color.alpha(color) == 255 || color == Color.TRANSPARENT;
    }

    /**
     * Calculates a color that looks like it's a translucent color drawn on a white background.
     *
     * @param color The color to process.
     * @return The fake transparent color drawn on white.
     */
    public static int toTranslucentOnWhite(int color) {
        // Alpha 100 of 255 (about 39%) over opaque white gives an opaque result. Black becomes
        // gray 155 per channel.
        int transparentColor = ColorUtils.setAlphaComponent(color, 100);
        return ColorUtils.compositeColors(transparentColor, Color.WHITE);
    }

    /**
     * Scales the lightness of the color in LAB space by the given factor. Transparent is treated as white.
     *
     * @param color  The base color.
     * @param factor The factor by which the lightness is multiplied.
     * @return The color with scaled lightness.
     */
    @ColorInt
    public static int scaleLightness(@ColorInt int color, float factor) {
        // Transparent black has L 0 and would stay black at any factor. Mapping it to white keeps
        // it light.
        if (color == Color.TRANSPARENT) {
            color = Color.WHITE;
        }
        double[] hsl = new double[3];
        // The array receives L, a and b, and only L (0..100) is scaled. A factor of 0.5 on white
        // takes L from 100 to 50.
        ColorUtils.RGBToLAB(Color.red(color), Color.green(color), Color.blue(color), hsl);
        hsl[0] *= factor;
        return ColorUtils.LABToColor(hsl[0], hsl[1], hsl[2]);
    }

    /**
     * Helper method for checking if all colors in a list are opaque or transparent.
     *
     * @param colors The list of colors to check.
     * @return True if all colors are either transparent or opaque, false otherwise.
     */
    public static boolean areAllOpaque(@NonNull List<Integer> colors) {
        // An empty list returns true.
        for (@ColorInt
        Integer color : colors) {
            if (!isFullyOpaqueOrClear(color)) {
                return false;
            }
        }
        return true;
    }

}
