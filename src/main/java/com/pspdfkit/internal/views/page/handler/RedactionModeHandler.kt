package com.pspdfkit.internal.views.page.handler

import android.graphics.RectF
import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.annotations.RedactionAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Touch handler for creating redaction annotations.
 */
@Suppress("WeakerAccess")
internal class RedactionModeHandler
/**
 * Sets up a new redaction mode handler with given configuration.
 *
 * @param handler the parent instance of [SpecialModeHandler]
 * @param toolVariant the tool variant of this handler
 */
constructor(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant) : BaseAnnotationModeHandler(handler, toolVariant) {

    /** Determines if the annotation is in editing mode. */
    private var isEditingEnabled = false

    /** Indicates if the user has touched within an existing redaction annotation to trigger the annotation editing mode. */
    private var touchHitsAnnotation = false

    /**
     * Find out if the given touch rect hits (intersects) an annotation on the page.
     */
    private fun touchHitsAnnotation(touchRect: RectF): Boolean {
        // Without a document model or page view, nothing can be hit, so a new box is drawn.
        val documentModel = documentModel ?: return false
        val pageView = pageView ?: return false
        // The touch rect is mapped with the page's PDF-to-view transformation before the
        // annotation lookup.
        val touchScale = pageView.getPdfToViewTransformation(null)
        val viewScaledTouchRect = RectF()
        RectUtils.transform(touchRect, viewScaledTouchRect, touchScale)
        return documentModel.findAnnotations(pageIndex, viewScaledTouchRect, true, false).isNotEmpty()
    }

    // Inside and outside are both derived from the same flag, so exactly one of them is true. The
    // flag is only refreshed in updateTouchState.
    override fun isTouchInsideAnnotation(): Boolean {
        return touchHitsAnnotation
    }

    override fun isTouchOutsideAnnotation(): Boolean {
        return !touchHitsAnnotation
    }

    override fun updateTouchState(touchRect: RectF) {
        // Decide if we currently are in move/resize state or if we draw a new box.
        touchHitsAnnotation = touchHitsAnnotation(touchRect)
    }

    // The selected text rects are ignored and the annotation starts with no rects. They are filled
    // in by updateAnnotation. Style values are copied from the tool configuration.
    override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation? {
        val redactionAnnotation = RedactionAnnotation(pageIndex, emptyList())
        redactionAnnotation.color = configuration.color
        redactionAnnotation.fillColor = configuration.fillColor
        redactionAnnotation.outlineColor = configuration.outlineColor
        redactionAnnotation.overlayText = configuration.overlayText
        redactionAnnotation.repeatOverlayText = configuration.repeatOverlayText
        redactionAnnotation.repeatOverlayText = configuration.repeatOverlayText
        return redactionAnnotation
    }

    override fun updateAnnotation(annotation: BaseRectsAnnotation, selectedTextRects: List<RectF>, selectedScreenRect: RectF) {
        // A touch on an existing annotation moves or resizes it through the base handler.
        // Otherwise the drag defines a new box whose single rect equals its bounding box.
        if (touchHitsAnnotation) {
            super.updateAnnotation(annotation, selectedTextRects, selectedScreenRect)
        } else {
            // Without a page view the annotation is left unchanged.
            val pageView = pageView ?: return
            val touchScale = pageView.getPdfToViewTransformation(null)
            val scaledSelectionRect = RectF()
            RectUtils.transform(selectedScreenRect, scaledSelectionRect, touchScale)
            annotation.boundingBox = scaledSelectionRect
            annotation.rects = listOf(scaledSelectionRect)
        }
    }

    // The size checks are strict, so a 20 x 25 box fails and 21 x 25 passes. A 25 x 10 bounding
    // box can still pass if one of its rects is large enough.
    override fun isAnnotationLargeEnough(annotation: BaseRectsAnnotation): Boolean {
        // Ignore annotations smaller than MINIMUM_ANNOTATION_LENGTH.
        return abs(annotation.boundingBox.width()) > MINIMUM_ANNOTATION_LENGTH && abs(annotation.boundingBox.height()) > MINIMUM_ANNOTATION_LENGTH ||
                // An existing annotation being edited is kept as long as it has rects.
                touchHitsAnnotation && annotation.rects.isNotEmpty() ||
                annotation.rects.any { rect -> abs(rect.width()) > MINIMUM_ANNOTATION_LENGTH && abs(rect.height()) > MINIMUM_ANNOTATION_LENGTH }
    }

    override fun isEditingEnabled(): Boolean = isEditingEnabled

    override fun getAnnotationTool() = AnnotationTool.REDACTION

    // Redaction boxes are edited one at a time.
    override fun supportsMultiSelection(): Boolean {
        return false
    }

    override fun finishEditing() {
        val annotation = currentAnnotation
        if (annotation != null) {
            // Without a document model this returns before super.finishEditing runs.
            val web = documentModel ?: return
            if (!isAnnotationLargeEnough(annotation)) {
                // The removal runs on the IO dispatcher and is not awaited. The current annotation
                // is cleared right away, so the base handler no longer sees it.
                CoroutineScope(Dispatchers.IO).launch { web.annotationProvider.removeAnnotationFromPage(annotation) }
                currentAnnotation = null
            }
        }
        super.finishEditing()
    }

    override fun getAnnotationType(): AnnotationType {
        return AnnotationType.REDACTION_ANNOTATION
    }

    companion object {
        /** Minimum width and height an annotation needs to be kept. */
        private const val MINIMUM_ANNOTATION_LENGTH = 20f
    }
}
