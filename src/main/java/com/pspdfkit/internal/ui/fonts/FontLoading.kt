package com.pspdfkit.internal.ui.fonts

import android.graphics.Typeface
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.internal.InternalServices
import com.pspdfkit.internal.utilities.threading.justOrEmpty
import io.reactivex.rxjava3.core.Maybe
import java.io.File

fun File.toDisplayName(): String {
    return this.toFontName()
}

/**
 * Resolves the typeface for the annotation's font, falling back to the typeface of the default font.
 */
fun FontRepository.resolveTypeface(maybeAnnotation: FreeTextAnnotation?): Maybe<Typeface> {
    val defaultTypeface = fonts.flatMapMaybe(TypefaceMapper)

    val fontName = maybeAnnotation?.fontName ?: return defaultTypeface
    val font = getFontByName(fontName) ?: return defaultTypeface

    if (font.name == fontName) {
        // An exact name match uses the font's own default typeface, switching to the default
        // font's typeface when that source is empty.
        return font.defaultTypeface.justOrEmpty().switchIfEmpty(defaultTypeface)
    } else {
        // Otherwise look for a font file whose name matches the requested font name.
        val fontFile = font.fontFiles.firstOrNull { it.getFontKey() == maybeAnnotation.fontName }
            ?: return defaultTypeface

        // The file is read only on subscription, on the provider's scheduler rather than the
        // subscribing thread.
        return Maybe.fromCallable { Typeface.createFromFile(fontFile) }
            .subscribeOn(InternalServices.getSchedulerProvider().getScheduler(5))
    }
}

fun File.getFontKey(): String {
    return readFileKey()
}

private fun File.toFontName(): String {
    // Keeps the text before the first hyphen, so "Roboto-Bold.ttf" yields "Roboto".
    return readFileKey().substringBefore("-")
}

private fun File.readFileKey(): String {
    return nameWithoutExtension
}
