/*
 * Turns a text selection into a rect-based annotation marked as the root of an Instant comment,
 * then opens the annotation editor once that annotation is added. The tool reports that it does
 * not stay active after use.
 */
package com.pspdfkit.internal.instant.views.page

import android.graphics.RectF

import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.views.page.handler.TextRectsAnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

internal class InstantHighlightCommentTool(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant) :
  TextRectsAnnotationTool(handler, toolVariant) {

  override fun getTool(): AnnotationTool {
    return AnnotationTool.INSTANT_HIGHLIGHT_COMMENT
  }

  override fun getKeepsToolActive(): Boolean = false

  override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation? {
    val annotation = super.createAnnotation(selectedTextRects)
    // When the parent creates no annotation, marking is skipped and null is returned.
    annotation?.internal?.markAsInstantCommentRoot()
    return annotation
  }

  override fun onAnnotationAdded(addedAnnotation: BaseRectsAnnotation, handler: SpecialModeHandler) {
    super.onAnnotationAdded(addedAnnotation, handler)
    // Runs after the parent's handling, so the editor opens on an annotation that is already
    // added.
    handler.showAnnotationEditor(addedAnnotation)
  }
}
