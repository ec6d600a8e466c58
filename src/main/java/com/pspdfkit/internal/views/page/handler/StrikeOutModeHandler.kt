package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.annotations.StrikeOutAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

/**
 * Touch handler for creating, moving and editing strike out annotations.
 */
@Suppress("WeakerAccess")
internal class StrikeOutModeHandler
/**
 * Sets up a new strike out mode handler with given configuration.
 *
 * @param handler the parent instance of [SpecialModeHandler]
 * @param toolVariant the tool variant of this handler
 */
constructor(handler: SpecialModeHandler, toolVariant: AnnotationToolVariant) :
        AnnotationMarkupModeHandler
        (handler, toolVariant,
                AnnotationTool.STRIKEOUT,
                AnnotationType.STRIKEOUT_ANNOTATIONS,
                { pageIndex -> createStrikeOutAnnotation(pageIndex) }) {

    // The creator is kept in the companion so the superclass constructor argument can call it
    // before this instance exists.
    companion object {

        /**
         * Create a new strikeout annotation for the given page.
         */
        private fun createStrikeOutAnnotation(pageIndex: Int): BaseRectsAnnotation {
            // The rects start empty and are filled from the text selection later.
            return StrikeOutAnnotation(pageIndex, emptyList())
        }
    }

}
