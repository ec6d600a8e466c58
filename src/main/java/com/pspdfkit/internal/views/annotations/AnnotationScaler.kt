/*
 * Declares the two hooks that an editor uses for scaling: one gets an annotation's old and new
 * bounding boxes, and the other gets touch events with the edit mode and configuration.
 */
package com.pspdfkit.internal.views.annotations

import android.view.MotionEvent
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.model.BoundingBox

internal interface AnnotationScaler {

    fun onBoundingBoxChanged(
        annotation: Annotation,
        oldBoundingBox: BoundingBox,
        newBoundingBox: BoundingBox
    )

    fun onTouchEvent(
        annotation: Annotation,
        mode: AnnotationEditMode,
        configuration: PdfConfiguration,
        event: MotionEvent
    ): Boolean
}
