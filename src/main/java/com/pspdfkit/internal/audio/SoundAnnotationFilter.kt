/*
 * Singleton predicate that accepts an annotation only when its type is SOUND; AudioPlaybackState
 * passes it when looking up sound annotations.
 */
package com.pspdfkit.internal.audio

import J3.h_2
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType

internal object SoundAnnotationFilter : h_2<Annotation> {
    private fun Annotation.isSoundAnnotation(): Boolean {
        return type == AnnotationType.SOUND
    }

    override fun test(t: Annotation): Boolean {
        return t.isSoundAnnotation()
    }
}
