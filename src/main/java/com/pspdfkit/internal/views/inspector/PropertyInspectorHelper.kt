/*
 * Supplies two kinds of helper for the property inspector. The inspector style resource and its
 * styled attributes both come from the same theme attribute, with the same fallback style. A
 * page-to-view matrix is built for the fragment's current page with the zoom factored back out.
 */
package com.pspdfkit.internal.views.inspector

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Matrix
import androidx.annotation.StyleRes
import com.pspdfkit.R
import com.pspdfkit.internal.utilities.ColorAttributes
import com.pspdfkit.ui.PdfFragment

internal object PropertyInspectorHelper {
    private val styleableIds: IntArray = R.styleable.pspdf__PropertyInspector
    private val defaultStyleAttr: Int = R.attr.pspdf__propertyInspectorStyle
    private val defaultStyleRes: Int = R.style.PSPDFKit_PropertyInspector

    @JvmStatic
    @StyleRes
    fun resolveStyleRes(context: Context): Int {
        // Resolve the style resource ID from the theme
        return ColorAttributes.getThemeStyleResource(context, defaultStyleAttr, defaultStyleRes)
    }

    @JvmStatic
    fun obtainStyledAttributes(context: Context): TypedArray {
        val theme = context.theme

        // The caller owns the returned TypedArray and should recycle it after reading. A null
        // attribute set means only theme and default-style values are returned.
        val attributes: TypedArray =
            theme.obtainStyledAttributes(null, styleableIds, defaultStyleAttr, defaultStyleRes)
        return attributes
    }

    @JvmStatic
    fun getPageToViewMatrix(fragment: PdfFragment, reuse: Matrix?): Matrix {
        // A passed matrix is overwritten in place and returned, so callers can avoid allocating a
        // new one per frame.
        val pageToScreenTransformation: Matrix = reuse ?: Matrix()

        val pageIndex: Int = fragment.pageIndex
        val zoomScale: Float = fragment.getZoomScale(pageIndex)
        fragment.viewProjection.getPageToViewTransformation(pageIndex, pageToScreenTransformation)

        // Compensate for scale.
        val scaleCompensationMatrix = 1 / zoomScale
        pageToScreenTransformation.postScale(scaleCompensationMatrix, scaleCompensationMatrix)
        return pageToScreenTransformation
    }
}
