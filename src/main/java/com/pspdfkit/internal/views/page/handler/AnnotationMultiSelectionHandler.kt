/*
 * Tracks and draws a group selection of annotations on one page. onAttachedToView stores the
 * layout, which also sets the parent view, page index and document. It then fetches the page's
 * PDF-to-view matrix and registers this object with the mode handler and as the page's annotation
 * editor callbacks. onBoundingBoxUpdated collects the annotations inside the dragged rectangle,
 * onDraw outlines them over a tinted selection box, and onEditingFinished commits them. onExit and
 * onCancel remove the callbacks, and touch events are not consumed here.
 */
package com.pspdfkit.internal.views.page.handler

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import androidx.annotation.IntRange
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.configuration.theming.ThemeConfiguration
import com.pspdfkit.internal.specialMode.handler.SpecialModeHandler
import com.pspdfkit.internal.utilities.ColorHelper
import com.pspdfkit.internal.utilities.DimensionUtils
import com.pspdfkit.internal.utilities.RectUtils
import com.pspdfkit.internal.utilities.normalize
import com.pspdfkit.internal.views.annotations.AnnotationEditor2
import com.pspdfkit.internal.views.page.PageEditor
import com.pspdfkit.internal.views.page.PageLayout
import com.pspdfkit.internal.views.page.PageView
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant
import kotlin.math.roundToInt

/**
 * Special handler used to handle group selection of annotations.
 */
internal class AnnotationMultiSelectionHandler(private val handler: SpecialModeHandler) :
        AnnotationReselectionHandler,
        AnnotationEditor2.EditorCallbacks {
    /** The parent page view. */
    private var parentView: PageView? = null

    @IntRange(from = 0)
    private var pageIndex = 0

    private var document: PdfDocument? = null

    /**
     * Refreshed from the parent view's state on attach and on each updateDrawMatrix call; it is 0
     * when there is no parent view.
     */
    private var pageScale = 0f

    /** The view this handler is attached to; setting it also updates the parent view, page index and document. */
    private var specialModeView: PageLayout? = null
        set(value) {
            field = value
            parentView = value?.parentView
            // Falls back to page 0 when the layout is cleared or has no parent view.
            pageIndex = parentView?.state?.pageIndex ?: 0
            document = parentView?.state?.document
        }

    /** The matrix we got from the parent view.  */
    private val drawMatrix = Matrix()
    /**
     * Refilled on every bounding-box update and emptied once the annotations are committed.
     */
    private val selectedAnnotations: MutableList<Annotation> = ArrayList()
    private val selectionBorder: GradientDrawable
    private val borderPaint: Paint
    private val annotationBounds = RectF()
    /**
     * Backing storage for normalizedRect, so its contents are overwritten on each call.
     */
    private val scratchRect = RectF()

    init {
        selectionBorder = GradientDrawable()
        selectionBorder.shape = GradientDrawable.RECTANGLE
        selectionBorder.setStroke(4, Color.TRANSPARENT)
        // The shift puts 50 into the alpha byte with zero RGB, giving a faint black fill; the
        // transparent stroke stays until a theme is applied.
        selectionBorder.setColor(50 shl 24)

        // Paint for the annotation outlines
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        // Converting from dp keeps the outline the same physical width on any screen density,
        // until applyThemeConfiguration replaces it.
        borderPaint.strokeWidth = DimensionUtils.dpToPx(handler.context, 2f).toFloat()
    }

    /**
     * Now that we're attached, there is some work to do..
     *
     * @param specialModeView The view we are attached to
     */
    override fun onAttachedToView(specialModeView: PageLayout) {
        // This goes through the setter first because the lines below read parentView, which the
        // setter derives from this layout.
        this.specialModeView = specialModeView

        // Hands drawMatrix to the parent view to get its PDF-to-view transformation, which onDraw
        // later puts on the canvas.
        parentView?.getPdfToViewTransformation(drawMatrix)
        pageScale = parentView?.state?.pageScale ?: 0f
        handler.attachHandler(this)
        // Registers these callbacks with the annotation manager; clearAnnotationListener removes
        // them again on exit or cancel.
        getPageEditor()?.annotationManager?.setAnnotationEditorCallbacks(this)

        specialModeView.bringToFront()
    }

    override fun onDraw(canvas: Canvas) {
        // Outlines are drawn only while the annotation manager reports a selected annotation.
        if (getPageEditor()?.annotationManager?.getSelectedAnnotation() != null) {
            canvas.save()
            // Setting the whole canvas matrix lets bounds given in PDF coordinates land in view
            // space; save and restore keep this from leaking into later drawing.
            canvas.matrix = drawMatrix
            selectionBorder.draw(canvas)
            for (annotation in selectedAnnotations) {
                annotation.getBoundingBox(annotationBounds).inset(-3f, 3f)
                canvas.drawRect(annotationBounds, borderPaint)
            }
            canvas.restore()
        }
    }

    override fun onBoundingBoxUpdated(rect: RectF) {
        selectedAnnotations.clear()
        // Truncates to ints and sorts so that left <= right and top <= bottom. For example, a drag
        // from (120.7, 80.2) back to (40.3, 10.9) becomes Rect(40, 10, 120, 80).
        val intRect = Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
        intRect.sort()
        selectionBorder.bounds = intRect
        // Queries with a normalized float copy, so the drag direction does not change which
        // annotations are found.
        getPageEditor()?.let { pageEditor ->
            selectedAnnotations.addAll(pageEditor.getAnnotationsInRect(rect.normalizedRect()))
        }
        this.specialModeView?.invalidate()
    }

    /**
     * Commits the collected annotations, then clears the list and invalidates so the outlines
     * disappear.
     */
    override fun onEditingFinished() {
        val pageEditor = getPageEditor()
        pageEditor?.commitAnnotations(selectedAnnotations)
        selectedAnnotations.clear()
        this.specialModeView?.invalidate()
    }

    /**
     * Normalizes a copy and leaves the receiver unchanged. The same scratchRect instance is
     * returned every time, so the caller must use the result before the next call.
     */
    private fun RectF.normalizedRect(): RectF {
        scratchRect.set(this)
        scratchRect.normalize()
        return scratchRect
    }

    override fun getAnnotationTool(): AnnotationTool {
        return AnnotationTool.ANNOTATION_MULTI_SELECTION
    }

    override fun getAnnotationType(): AnnotationType {
        return AnnotationType.ANNOTATION_MULTI_SELECTION
    }

    override fun getDefaultVariant(): AnnotationToolVariant {
        return AnnotationToolVariant.defaultVariant()
    }

    override fun isInteractionActive(): Boolean {
        return false
    }

    /**
     * The listener must be cleared before specialModeView is nulled. The setter also nulls
     * parentView, and getPageEditor would then return null.
     */
    override fun onExit(): Boolean {
        clearAnnotationListener()
        specialModeView = null
        handler.detachHandler(this)
        return false
    }

    /**
     * Unlike onExit, this keeps the view reference and cancels the handler rather than detaching
     * it.
     */
    override fun onCancel(): Boolean {
        clearAnnotationListener()
        handler.cancelHandler(this)
        return false
    }


    /**
     * Returns early when there is no parent view; the matrix is copied only when it differs from
     * the stored one.
     */
    override fun updateDrawMatrix(drawMatrix: Matrix) {
        val parentView = parentView ?: return
        pageScale = parentView.state.pageScale
        if (this.drawMatrix != drawMatrix) {
            this.drawMatrix.set(drawMatrix)
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun applyTheme(themeConfiguration: ThemeConfiguration) {
        applyThemeConfiguration(themeConfiguration)
    }

    /**
     * One width, the theme stroke scaled through drawMatrix, is used for both the selection box
     * border and the annotation outlines.
     */
    private fun applyThemeConfiguration(themeConfiguration: ThemeConfiguration) {
        val borderWidth = RectUtils.scaleStrokeWidth(themeConfiguration.strokeWidth, drawMatrix)
        selectionBorder.setStroke(borderWidth.roundToInt(), themeConfiguration.color)
        selectionBorder.setColor(ColorHelper.setColorAlpha(themeConfiguration.color, getBorderAlpha(themeConfiguration)))
        borderPaint.color = themeConfiguration.color
        borderPaint.strokeWidth = borderWidth
    }

    /**
     * Integer math gives 15% of the theme colour's alpha, so an alpha of 255 becomes 15 * 255 /
     * 100 = 38.
     */
    private fun getBorderAlpha(themeConfiguration: ThemeConfiguration): Int {
        return 15 * Color.alpha(themeConfiguration.color) / 100
    }

    private fun getPageEditor(): PageEditor? {
        return parentView?.pageEditor
    }


    /**
     * Does nothing when there is no page editor.
     */
    private fun clearAnnotationListener() {
        val pageEditor = getPageEditor()
        if (pageEditor != null) {
            pageEditor.annotationManager?.setAnnotationEditorCallbacks(null)
        }
    }
}
