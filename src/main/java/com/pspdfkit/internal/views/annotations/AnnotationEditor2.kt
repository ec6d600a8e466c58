package com.pspdfkit.internal.views.annotations

import android.graphics.RectF
import com.pspdfkit.internal.configuration.theming.ThemeConfiguration

/**
 * Editing state of one annotation view, covering page rotation, writing mode, selection, bounding
 * box display and move or scale capabilities. Each capability is a separate query, so an
 * annotation can, for example, be movable without being resizable.
 */
internal interface AnnotationEditor2 {
    /**
     * @return the page rotation
     */
    fun getPageRotation(): Int

    /**
     * Sets the page rotation used while editing.
     */
    fun setPageRotation(pageRotation: Int)

    /**
     * Should be true if the writing mode is currently active.
     */
    fun setWritingModeActive(writingModeActive: Boolean)

    /**
     * Scale annotation by specific scale handle.
     */
    fun startScaling(scaleHandle: AnnotationSelectionFrame.ScaleHandle): Boolean

    /**
     * Attaches the parent annotation view and the scaler object to this editor.
     */
    fun attachScaler(
        view: AnnotationView<*>,
        scaler: AnnotationScaler
    ): Boolean

    /**
     * Resets the editing state.
     */
    fun resetEditing()

    /**
     * Updates the bounding box shown by this annotation.
     */
    fun updateBoundingBox()

    /**
     * Shows or hides the bounding box for the current annotation.
     *
     * @param showBoundingBox True if the bounding box should be shown, false otherwise.
     */
    fun setShowBoundingBox(showBoundingBox: Boolean)

    /**
     * Returns whether the current annotation is selected.
     */
    fun isSelected(): Boolean

    /**
     * Selects an annotation edit handle to use for an annotation.
     *
     * @param editHandle The edit handle to use for the annotation.
     * @return true if the current annotation supports the selected edit handle.
     */
    fun selectEditHandle(editHandle: Int): Boolean

    /**
     * @return true if the annotation bounding box is shown.
     */
    fun isShowingBoundingBox(): Boolean

    /**
     * Returns whether an annotation move/scaling is in progress.
     */
    fun isDragging(): Boolean

    /**
     * @return if the annotation is currently scalable
     */
    fun isScalable(): Boolean

    /**
     * @return if the annotation is currently movable
     */
    fun isMovable(): Boolean

    /**
     * @return if the annotation is currently selectable
     */
    fun isSelectable(): Boolean

    /**
     * @return if the annotation is currently resizable
     */
    fun isResizable(): Boolean

    /**
     * @return if the annotation is rotatable
     */
    fun isRotationEnabled(): Boolean

    /**
     * @return if the annotation aspect ratio is locked
     */
    fun isAspectRatioLocked(): Boolean

    /**
     * Callbacks of an annotation editor.
     */
    interface EditorCallbacks {
        /**
         * Callback to be notified when bounding box of the annotation changes.
         *
         * @param rect current bounding box of the annotation.
         */
        fun onBoundingBoxUpdated(rect: RectF?)

        /**
         * Called when editing of the annotation is done.
         */
        fun onEditingFinished()

        /**
         * Apply [themeConfiguration] into the annotation editor callback.
         */
        fun applyTheme(themeConfiguration: ThemeConfiguration?)
    }
}
