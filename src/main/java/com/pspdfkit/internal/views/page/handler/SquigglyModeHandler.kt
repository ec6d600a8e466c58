/*
 * Configures the shared markup handler for squiggly annotations. It passes the squiggly tool and
 * type, plus a factory that the base class calls with the current page index once text is
 * selected.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.annotations.SquigglyAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

/**
 * Touch handler for creating, moving and editing squiggly annotations.
 */
@Suppress("WeakerAccess")
internal class SquigglyModeHandler
(
        handler: SpecialModeHandler,
        toolVariant: AnnotationToolVariant) :
        AnnotationMarkupModeHandler
        (handler, toolVariant,
                AnnotationTool.SQUIGGLY,
                AnnotationType.SQUIGGLY_ANNOTATIONS,
                { pageIndex -> createSquigglyAnnotation(pageIndex) }) {

    // The factory sits in the companion so the superclass constructor call can refer to it before
    // an instance exists.
    companion object {

        /**
         * Creates a new squiggly annotation for the given page.
         */
        private fun createSquigglyAnnotation(pageIndex: Int): BaseRectsAnnotation {
            // The annotation starts with an empty rect list.
            return SquigglyAnnotation(pageIndex, emptyList())
        }
    }

}
