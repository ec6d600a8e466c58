package com.pspdfkit.internal.ui.inspector.color

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

internal class ColorPaletteGenerator {
    /**
     * Generate the color palette for a given color.
     *
     * @param sourceColor The start color used for calculating colors.
     * @param itemsPerRowToGenerate The number of items per color in palette.
     * @return The list of colors in a palette.
     */
    fun generatePalette(
        @ColorInt sourceColor: Int,
        itemsPerRowToGenerate: Int
    ): List<Int> {
        val hsvColor = FloatArray(3)
        // The array holds HSL, not HSV: index 0 is hue in degrees, 1 saturation, 2 lightness.
        ColorUtils.colorToHSL(sourceColor, hsvColor)
        // Zero saturation means there is no hue to vary, and the grayscale row is returned instead
        // of two rows.
        if (hsvColor[1] == 0f) {
            // Grayscale situation - we don't have hue so we change only value (brightness) and add it to list.
            return generateGrayscalePalette(itemsPerRowToGenerate)
        }
        // The result holds two rows: first a lightness ramp, then hue variations, so its size is
        // twice itemsPerRowToGenerate.
        val colorPalette: MutableList<Int> = ArrayList()
        val minimumBrightness = 0.1f
        var maximumBrightness = 0.9f
        // Lightness outside the open range 0.1 to 0.9 falls back to 0.5 as the middle.
        val middleColorBrightness: Float = if (hsvColor[2] > minimumBrightness && hsvColor[2] < maximumBrightness) {
            hsvColor[2]
        } else {
            0.5f
        }
        // Example with 8 items and lightness 0.5: middleIndex 4, step up to the middle is 0.1,
        // then about 0.133, giving 0.1, 0.2, 0.3, 0.4, 0.5, 0.633, 0.767, 0.9.
        val middleIndex = itemsPerRowToGenerate / 2
        val brightnessDifferenceToMid = (middleColorBrightness - minimumBrightness) / middleIndex
        val brightnessDifferenceFromMid = (maximumBrightness - middleColorBrightness) / (itemsPerRowToGenerate - middleIndex - 1)
        var brightness = minimumBrightness
        for (i in 0 until itemsPerRowToGenerate) {
            val tmpColor = hsvColor.copyOf(3)
            tmpColor[2] = brightness
            colorPalette.add(ColorUtils.HSLToColor(tmpColor))
            brightness += if (i < middleIndex) brightnessDifferenceToMid else brightnessDifferenceFromMid
        }
        // Hues spread over 160 degrees starting 80 below the source hue; with hue 30 and 8 items
        // the step is 20, giving 310, 330, 350, 10, 30, 50, 70, 90.
        val hueRange = 160.0f
        val differenceBetweenColors = hueRange / itemsPerRowToGenerate
        var startingHue = hsvColor[0] - hueRange / 2
        for (i in 0 until itemsPerRowToGenerate) {
            val tmpColor = hsvColor.copyOf(3)
            // Adding 360 before the modulo wraps negative hues into 0 to 360.
            tmpColor[0] = (startingHue + 360) % 360
            colorPalette.add(ColorUtils.HSLToColor(tmpColor))
            startingHue += differenceBetweenColors
        }
        return colorPalette
    }

    private fun generateGrayscalePalette(itemsPerRow: Int): List<Int> {
        val colorPalette: MutableList<Int> = ArrayList()
        // Runs from black to white in equal steps, for example 5 items give 0, 0.25, 0.5, 0.75,
        // 1.0. Only one row is produced here.
        val shadeDifference = 1.0f / (itemsPerRow - 1)
        var shade = 0.0f
        for (i in 0 until itemsPerRow) {
            val hslColor = floatArrayOf(0f, 0f, shade)
            colorPalette.add(ColorUtils.HSLToColor(hslColor))
            shade += shadeDifference
        }
        return colorPalette
    }

    companion object
}
