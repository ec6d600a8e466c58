/*
 * Maps each Font to a MaybeSource of its default typeface, so a stream of fonts can be passed
 * directly to flatMapMaybe.
 */
package com.pspdfkit.internal.ui.fonts

import android.graphics.Typeface
import com.pspdfkit.internal.utilities.threading.justOrEmpty
import com.pspdfkit.ui.fonts.Font
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function

internal object TypefaceMapper : Function<Font, MaybeSource<Typeface>> {

    fun toTypeface(font: Font): MaybeSource<Typeface> {
        return font.defaultTypeface.justOrEmpty()
    }

    /**
     * Delegates to toTypeface, so the same mapping serves both direct calls and RxJava operators.
     */
    override fun apply(font: Font): MaybeSource<Typeface> {
        return toTypeface(font)
    }
}
