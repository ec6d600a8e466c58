/*
 * Wraps a free-text annotation for the clipboard, made either from plain text or from an existing
 * detached annotation. AnnotationSource.createFromClipData reuses an existing instance by calling
 * setText, which changes the held annotation's contents in place rather than building a new one.
 */
package com.pspdfkit.internal.annotations.clipboard.sources

import android.graphics.RectF
import com.pspdfkit.annotations.FreeTextAnnotation
import com.pspdfkit.internal.utilities.StampItemFactory
import java.util.Objects

/**
 * Clipboard source holding a [FreeTextAnnotation], used as payload of text transferables.
 */
internal class FreeTextSource : AnnotationSource {

    constructor(text: String) : super() {
        annotation = createAnnotation(text)
    }

    constructor(annotation: FreeTextAnnotation) : super() {
        this.annotation = annotation
    }

    private fun createAnnotation(text: String): FreeTextAnnotation {
        // New annotations go on page 0 in a 100 by 100 box, with text size 12.
        return FreeTextAnnotation(0, RectF(0f, 0f, 100f, 100f), text).apply {
            textSize = 12f
        }
    }

    /**
     * Sets the text for this free text annotation.
     *
     * @param text New text
     */
    fun setText(text: String) {
        // If the annotation is null, for example after clear(), or is not free text, setText
        // builds a new one from the text.
        val annotation = annotation as? FreeTextAnnotation
        if (annotation != null) {
            annotation.contents = text
        } else {
            this.annotation = createAnnotation(text)
        }
    }

    override fun hasContent(): Boolean {
        val annotation = annotation as? FreeTextAnnotation
        if (annotation != null) {
            return StampItemFactory.isValidStamp(annotation.contents, annotation.name)
        } else {
            return false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FreeTextSource) {
            return false
        }
        // Both equals and hashCode use only the contents. Two sources with the same text are
        // therefore equal, and so are two sources without annotations.
        return annotation?.contents == other.annotation?.contents
    }

    override fun hashCode(): Int {
        return Objects.hash(annotation?.contents ?: 0)
    }
}
