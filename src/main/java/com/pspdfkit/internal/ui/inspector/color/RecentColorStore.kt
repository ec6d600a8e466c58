package com.pspdfkit.internal.ui.inspector.color

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import com.pspdfkit.preferences.PSPDFKitPreferences

/**
 * Storage for recently used colors. The storage has limited capacity,
 * the oldest used colors are removed.
 */
internal class RecentColorStore(private val context: Context) {
    private val preferences = PSPDFKitPreferences.get(context)

    /**
     * Returns the latest used colors.
     *
     * @return latest used colors as a list. The order is defined by the adding order.
     */
    val recentColors: List<Int>
        get() = preferences.recentlyUsedColors

    /**
     * Adds a color to the list. If the color is present in the list, it gets removed first.
     * If the maximal limit is reached, the oldest color gets removed.
     *
     * @param color added color
     */
    fun addRecentColor(@ColorInt color: Int) {
        // Do not save transparent color.
        if (Color.alpha(color) == 0) {
            // Fully transparent colors are never stored.
            return
        }

        // The list is edited here and only persisted by the setRecentlyUsedColors call at the end,
        // so that call must stay last.
        val storedColors = preferences.recentlyUsedColors
        if (storedColors.contains(color)) {
            storedColors.remove(color)
        }
        // Newest color goes to index 0, so a color already stored moves to the front instead of
        // appearing twice.
        storedColors.add(0, color)
        // Remove the oldest recently used color.
        while (storedColors.size > STORE_LIMIT) {
            storedColors.removeAt(storedColors.size - 1)
        }
        preferences.setRecentlyUsedColors(storedColors)
    }

    companion object {
        /**
         * Holds at most 18 colors; the oldest beyond that are dropped from the end.
         */
        private const val STORE_LIMIT = 8 * 2 + 2
    }
}
