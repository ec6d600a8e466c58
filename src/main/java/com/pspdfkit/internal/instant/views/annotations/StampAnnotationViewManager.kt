/*
 * Shows stamp annotations that carry a bitmap with pooled StampAnnotationView instances and leaves
 * every other annotation to the parent manager. createAnnotationView takes a view from the pool,
 * binds the annotation to it and registers it in annotationViews. recycleAnnotationView gives the
 * view back to the pool and unregisters it. acceptsAnnotationView makes sure a stamp annotation is
 * only ever paired with a StampAnnotationView.
 */
package com.pspdfkit.internal.instant.views.annotations

import android.content.Context

import androidx.annotation.UiThread

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.StampAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.instant.ui.InstantPdfFragment
import com.pspdfkit.internal.utilities.recycler.ObjectPool
import com.pspdfkit.internal.views.annotations.AnnotationView
import com.pspdfkit.internal.views.annotations.AnnotationViewManager
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy

internal class StampAnnotationViewManager : AnnotationViewManager {

  companion object {
    /**
     * This value is the size argument given to the ObjectPool.
     */
    private const val MAX_STAMP_VIEWS = 3
  }

  /**
   * The pool is shared by every createAnnotationView and recycleAnnotationView call on this
   * manager.
   */
  private val viewPool = ObjectPool<StampAnnotationView>(MAX_STAMP_VIEWS)

  constructor(context: Context, fragment: InstantPdfFragment, configuration: PdfConfiguration) : super(context, fragment, configuration)

  private fun createStampView(document: PdfDocument): StampAnnotationView {
    return StampAnnotationView(context, configuration, document)
  }

  override fun createAnnotationView(annotation: Annotation, annotationRenderStrategy: AnnotationOverlayRenderStrategy.Strategy): AnnotationView<*> {
    // Throws before the pool is touched if the fragment has no document loaded, because a new
    // stamp view needs that document.
    val document = fragment.document ?: throw IllegalStateException("Annotation view can be created only while document is loaded!")
    // Stamp annotations without a bitmap, and all other annotation types, fall through to the
    // parent implementation below.
    if (annotation.type == AnnotationType.STAMP && (annotation as StampAnnotation).hasBitmap()) {
      // createStampView is given as the factory that obtain uses whenever it must build a view.
      val stampView = viewPool.obtain { createStampView(document) }
      stampView.annotation = annotation
      // The view goes into annotationViews only if shouldAddAnnotationView allows it, but it is
      // returned either way.
      if (shouldAddAnnotationView(stampView)) {
        annotationViews.add(stampView)
      }
      return stampView
    }
    return super.createAnnotationView(annotation, annotationRenderStrategy)
  }

  override fun acceptsAnnotationView(annotationView: AnnotationView<*>): Boolean {
    val annotation = annotationView.annotation ?: return false
    return if (annotation.type == AnnotationType.STAMP) {
      // We accept only StampAnnotationViews.
      annotationView is StampAnnotationView
    } else {
      // Other types of annotations are handled by the parent implementation.
      super.acceptsAnnotationView(annotationView)
    }
  }

  @UiThread
  override fun recycleAnnotationView(annotationView: AnnotationView<*>) {
    // Only StampAnnotationView instances go back to viewPool and leave annotationViews; every
    // other view is recycled by the parent.
    if (annotationView is StampAnnotationView) {
      viewPool.release(annotationView)
      annotationViews.remove(annotationView)
    } else {
      super.recycleAnnotationView(annotationView)
    }
  }
}
