/*
 * Configures the shared markup handler for underline annotations. It supplies the underline tool
 * and type and a factory that the base class calls with the current page index when text is
 * selected.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.annotations.UnderlineAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

/**
 * Touch handler for creating, moving and editing underline annotations.
 */
@Suppress("WeakerAccess")
internal class UnderlineModeHandler
(handler: SpecialModeHandler,
 toolVariant: AnnotationToolVariant) : AnnotationMarkupModeHandler(handler, toolVariant,
        AnnotationTool.UNDERLINE,
        AnnotationType.UNDERLINE_ANNOTATIONS,
        { pageIndex -> createUnderlineAnnotation(pageIndex) }) {

    // The factory lives in the companion so it can be referenced in the superclass constructor
    // call.
    companion object {

        /**
         * Creates a new underline annotation for the given page.
         */
        private fun createUnderlineAnnotation(pageIndex: Int): BaseRectsAnnotation {
            // Each new underline annotation starts with no rects.
            return UnderlineAnnotation(pageIndex, emptyList())
        }
    }

}
