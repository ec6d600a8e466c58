/*
 * Resolves a color from a styled TypedArray and uses the style value only when its type is
 * accepted as a color. Otherwise it falls back to a theme attribute and then a color resource, or
 * goes directly to a resource.
 */
package com.pspdfkit.internal.configuration.theming

import android.content.Context
import android.content.res.TypedArray
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StyleableRes
import androidx.core.content.ContextCompat

internal object StyleColorResolver {

    @ColorInt
    fun resolveColorFromThemeOrDefault(
        typedArray: TypedArray,
        context: Context,
        @StyleableRes styleAttribute: Int,
        @AttrRes defaultThemeAttribute: Int,
        @ColorRes defaultColor: Int
    ): Int = when {
        // Both checks must pass: hasValue excludes unset entries before the value type is
        // inspected.
        typedArray.hasValue(styleAttribute) && isColorValue(typedArray, styleAttribute) -> typedArray.getColor(styleAttribute, 0)
        else -> {
            val typedValue = TypedValue()
            // Passing true follows references, so data holds the final value. A false return,
            // meaning the theme lacks the attribute, drops to the color resource.
            if (context.theme.resolveAttribute(defaultThemeAttribute, typedValue, true)) {
                typedValue.data
            } else {
                ContextCompat.getColor(context, defaultColor)
            }
        }
    }

    @ColorInt
    fun resolveColorOrResource(
        typedArray: TypedArray,
        context: Context,
        @StyleableRes styleAttribute: Int,
        @ColorRes defaultColor: Int
    ): Int = when {
        typedArray.hasValue(styleAttribute) && isColorValue(typedArray, styleAttribute) -> typedArray.getColor(styleAttribute, 0)
        else -> ContextCompat.getColor(context, defaultColor)
    }

    /**
     * Checks whether the value at the given index is of a type that can be read as a color. See [TypedArray.getColor].
     */
    fun isColorValue(typedArray: TypedArray, @StyleableRes styleAttribute: Int): Boolean {
        val typedValue = TypedValue()
        return when {
            // getValue returns false when nothing is stored at the index. Otherwise the accepted
            // types are null, any integer type (including color ints) and string.
            typedArray.getValue(styleAttribute, typedValue) -> {
                when (typedValue.type) {
                    TypedValue.TYPE_NULL, in TypedValue.TYPE_FIRST_INT..TypedValue.TYPE_LAST_INT, TypedValue.TYPE_STRING -> true
                    else -> false
                }
            }
            else -> false
        }
    }
}
