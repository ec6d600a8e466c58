/*
 * Adapts a Kotlin lambda to AnnotationManager.OnAnnotationDeselectedListener, passing each
 * deselected annotation and its reselected flag straight to the callback without changing them.
 */
package com.pspdfkit.internal.jetpack.compose

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.ui.special_mode.manager.AnnotationManager

internal class DeselectionListenerAdapter(
    private val deSelectionCallback: (Annotation, Boolean) -> Unit,
) : AnnotationManager.OnAnnotationDeselectedListener {
    override fun onAnnotationDeselected(annotation: Annotation, reselected: Boolean) {
        deSelectionCallback(annotation, reselected)
    }
}
