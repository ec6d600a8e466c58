/*
 * Gives text-markup tools a shared base. A subclass passes in its tool, its annotation type and a
 * factory that takes a page index. This class hands back the tool and type on request, and calls
 * the factory to build an annotation once some text is selected.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.RectF
import com.pspdfkit.annotations.BaseRectsAnnotation
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant

/**
 * Generic touch handler for creating, moving and editing markup annotations.
 */
@Suppress("WeakerAccess")
internal abstract class AnnotationMarkupModeHandler internal constructor(handler: SpecialModeHandler,
                                                                         toolVariant: AnnotationToolVariant,
                                                                         private val tool: AnnotationTool,
                                                                         private val type: AnnotationType,
                                                                         private val annotationCreator: (Int) -> BaseRectsAnnotation) :
        BaseAnnotationModeHandler(handler, toolVariant) {

    override fun getAnnotationTool(): AnnotationTool {
        return tool
    }

    override fun getAnnotationType(): AnnotationType {
        return type
    }

    /**
     * An empty selection yields null, so no annotation is made. Otherwise the factory builds one
     * for the current pageIndex, and the selected rects are not passed to it.
     */
    override fun createAnnotation(selectedTextRects: List<RectF>): BaseRectsAnnotation? {
        if (selectedTextRects.isNotEmpty()) {
            return annotationCreator.invoke(pageIndex)
        }
        return null
    }

}
