/*
 * Manages the annotation selection while annotations are being edited, and serves that selection
 * to the editing UI through the AnnotationEditingController interface.
 * setCurrentlySelectedAnnotations replaces the selection, creates a fresh undo recorder for it,
 * and tells the AnnotationEventDispatcher to show, update or hide the selection. Deletion filters
 * out protected annotations, queues page removal on the document's annotation provider, and then
 * trims the deleted ones from the selection, leaving the mode once nothing remains. The inspector
 * controller may be bound after the UI first asks for it, so a pending flag makes the selection
 * refresh once binding happens.
 */
package com.pspdfkit.internal.specialMode.handler

import androidx.annotation.UiThread
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.SoundAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.annotations.AnnotationProvider2
import com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
import com.pspdfkit.internal.undo.annotations.AnnotationUndoManager
import com.pspdfkit.internal.undo.annotations.AnnotationUndoRecorder
import com.pspdfkit.internal.undo.annotations.AnnotationZIndexEditAction
import com.pspdfkit.internal.utilities.threading.runOnMainThread
import com.pspdfkit.internal.views.document.AnnotationEditorController
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.audio.AudioModeManager
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController
import com.pspdfkit.ui.special_mode.controller.AnnotationInspectorController
import com.pspdfkit.ui.special_mode.manager.AnnotationManager

internal class AnnotationEditingModeHandler(
    private val annotationEventDispatcher: AnnotationEventDispatcher,
    private val annotationEditorController: AnnotationEditorController,
    private val audioModeManager: AudioModeManager,
    private val fragment: PdfFragment,
    private val documentView: DocumentView,
    onEditRecordedListener: AnnotationUndoManager,
) : SpecialModeHandler(fragment.requireContext(), fragment, onEditRecordedListener),
    AnnotationEditingController {

    /**
     * Read once at construction and returned unchanged by getConfiguration and used by
     * isCopyEnabled.
     */
    private val configuration: PdfConfiguration = fragment.configuration

    /**
     * Null until bound and again after unbind; calls that need it do nothing or report no picker
     * while it is null.
     */
    private var annotationInspectorController: AnnotationInspectorController? = null

    /** The annotations that are selected for editing at the moment. */
    private val currentlySelectedAnnotations = mutableListOf<Annotation>()

    /** Keeps the pending status of the annotation inspector controller */
    private var pickerPending = false

    /** The edit record of the [currentlySelectedAnnotations], nullable if this is null then there are no currently edited annotations */
    private var editRecord: AnnotationUndoRecorder? = null

    /** Deletes given [annotations]. */
    fun deleteAnnotations(annotations: List<Annotation>) {
        // An empty request neither removes anything nor touches the selection.
        if (annotations.isEmpty()) return
        // Nothing is deleted while the fragment is not attached to an activity.
        fragment.activity ?: return
        // Only delete annotations that can be deleted.
        val annotationsToBeRemoved = annotations.filter { isDeletable(it) }
        // With no document loaded, nothing is removed, but the selection update below still runs
        // for the filtered list.
        documentView.document?.let { document ->
            val annotationProvider = document.annotationProvider
            // Removal is queued on the provider rather than done inline, so it may finish after
            // this method returns.
            annotationProvider.enqueue {
                removeAnnotationsFromPage(annotationsToBeRemoved, annotationProvider)
            }
        }
        // Runs even when some requested annotations were filtered out, so only the ones actually
        // sent for removal leave the selection.
        runOnMainThread { removeDeletedFromSelection(annotationsToBeRemoved) }
    }

    /**
     * A null or empty list means "clear the selection"; a list holding the same annotations in any
     * order leaves everything untouched, e.g. current [A, B] and new [B, A] returns early.
     */
    @UiThread
    fun setCurrentlySelectedAnnotations(annotations: List<Annotation>?) {
        val newSelectionNotEmpty = if (annotations.isNullOrEmpty()) null else annotations
        // Taken before the list is cleared below, so it reflects the selection as it was on entry
        // and decides between update and show.
        val alreadyInAnnotationMode = hasCurrentlySelectedAnnotations()

        if (currentlySelectedAnnotations.isEmpty() && newSelectionNotEmpty.isNullOrEmpty()
            || (
                annotations != null &&
                    annotations.size == currentlySelectedAnnotations.size &&
                    currentlySelectedAnnotations.containsAll(
                        annotations,
                    )
                )
        ) {
            return // No changes are being made to the selected annotations.
        }

        // Clear the selection.
        currentlySelectedAnnotations.clear()

        if (newSelectionNotEmpty.isNullOrEmpty()) {
            annotationEventDispatcher.hideSelection(this)
            editRecord = null
        } else {
            // Each new selection gets its own recorder, so startRecording and stopRecording apply
            // only to the annotations chosen here.
            editRecord = AnnotationUndoRecorder.create(newSelectionNotEmpty, onEditRecordedListener)
            currentlySelectedAnnotations.addAll(newSelectionNotEmpty)
            if (alreadyInAnnotationMode) {
                annotationEventDispatcher.updateSelection(this)
            } else {
                annotationEventDispatcher.showSelection(this)
            }
        }
    }

    /**
     * Example: selected [A, B, C] with B deleted leaves [A, C], which differs in size from the old
     * list and so is re-applied as an updated selection.
     */
    private fun removeDeletedFromSelection(annotations: List<Annotation>) {
        // Select all remaining annotations after removing the deleted ones.
        val nonDeletedAnnotations = currentlySelectedAnnotations - annotations.toSet()
        if (nonDeletedAnnotations.isEmpty()) {
            // An empty remainder ends the mode instead of passing an empty list back into
            // setCurrentlySelectedAnnotations.
            exitActiveMode()
        } else {
            setCurrentlySelectedAnnotations(nonDeletedAnnotations)
        }
    }

    /**
     * Locked annotations and those carrying instant comments are never deleted here and make
     * isDeleteEnabled return false.
     */
    private fun isDeletable(annotation: Annotation): Boolean {
        return !annotation.internal.hasInstantComments() && !annotation.isLocked
    }

    /** Removes the given annotations from their pages and reports each deletion. */
    private fun removeAnnotationsFromPage(
        annotations: List<Annotation>,
        annotationProvider: AnnotationProvider2,
    ) {
        for (annotation in annotations) {
            annotationProvider.removeAnnotationFromPage(annotation)

            // One analytics event is sent per removed annotation, right after its removal.
            LicenseManager.getAnalyticsClient().event("delete_annotation").addAnnotationData(annotation).send()
        }
    }

    /**
     * Rebinding over an existing controller, or binding after shouldDisplayPicker found none,
     * triggers a selection update so the UI asks again and can now show the picker.
     */
    override fun bindAnnotationInspectorController(annotationInspectorController: AnnotationInspectorController) {
        if (this.annotationInspectorController != null) {
            pickerPending = true
        }
        this.annotationInspectorController = annotationInspectorController
        if (pickerPending) {
            pickerPending = false
            annotationEventDispatcher.updateSelection(this)
        }
    }

    override fun unbindAnnotationInspectorController() {
        annotationInspectorController = null
    }

    override fun getAnnotationManager(): AnnotationManager {
        return annotationEventDispatcher
    }

    override fun getConfiguration(): PdfConfiguration {
        return configuration
    }

    override fun getFragment(): PdfFragment {
        return fragment
    }

    override fun getCurrentlySelectedAnnotations(): List<Annotation> {
        return currentlySelectedAnnotations
    }

    /**
     * Only the first sound annotation in the selection is checked; with none selected the button
     * stays hidden.
     */
    override fun shouldDisplayPlayAudioButton(): Boolean =
        currentlySelectedAnnotations.filterIsInstance<SoundAnnotation>()
            .firstOrNull()?.let(audioModeManager::canPlay) ?: false

    override fun shouldDisplayRecordAudioButton(): Boolean =
        currentlySelectedAnnotations.filterIsInstance<SoundAnnotation>()
            .firstOrNull()?.let(audioModeManager::canRecord) ?: false

    /**
     * A null list disables delete, while an empty list counts as deletable because nothing in it
     * is protected.
     */
    override fun isDeleteEnabled(annotations: List<Annotation>?): Boolean {
        if (annotations == null) return false
        if (annotations.isEmpty()) return true

        return annotations.all(::isDeletable)
    }

    override fun enterAudioRecordingMode() {
        currentlySelectedAnnotations.filterIsInstance<SoundAnnotation>()
            .firstOrNull()?.let(audioModeManager::enterAudioRecordingMode)
    }

    override fun enterAudioPlaybackMode() {
        currentlySelectedAnnotations.filterIsInstance<SoundAnnotation>()
            .firstOrNull()?.let(audioModeManager::enterAudioPlaybackMode)
    }

    /**
     * With no controller bound yet, this records that the picker was wanted so that a later bind
     * refreshes the selection.
     */
    override fun shouldDisplayPicker(): Boolean {
        return annotationInspectorController?.hasAnnotationInspector() ?: run {
            pickerPending = true
            false
        }
    }

    /**
     * Does nothing while no annotations are selected, because editRecord is null then.
     */
    override fun startRecording() {
        editRecord?.start()
    }

    override fun stopRecording() {
        editRecord?.stop()
    }

    override fun toggleAnnotationInspector() {
        annotationInspectorController?.toggleAnnotationInspector(true)
    }

    override fun deleteCurrentlySelectedAnnotations() {
        deleteAnnotations(currentlySelectedAnnotations)
    }

    override fun showAnnotationEditor(annotation: Annotation) {
        annotationEditorController.showEditor(annotation, false)
    }

    override fun showEditedAnnotationPositionOnThePage(pageIndex: Int) {
        // Acts only on a page view that exists and is currently editing, and only shows the
        // position when the first edited annotation is being rendered.
        documentView.pageViewAt(pageIndex)?.let { pageView ->
            pageView.takeIf { it.pageEditor.isEditing }
                ?.run {
                    val editedAnnotation = pageEditor.annotations.first()
                    if (annotationRenderingCoordinator.isRendering(editedAnnotation)) {
                        pageEditor.showEditedPosition()
                    }
                }
        }
    }

    /**
     * Both the configuration switch and the license permission must allow copying.
     */
    override fun isCopyEnabled(annotations: List<Annotation>): Boolean {
        return configuration.isCopyPasteEnabled && LicenseManager.getPermissionChecker().canCopy(annotations)
    }

    override fun recordAnnotationZIndexEdit(
        annotation: Annotation,
        oldZIndex: Int,
        newZIndex: Int,
    ) {
        // The undo action refers to the annotation by page index and object number and keeps both
        // z-index values for undo and redo.
        undoManager.add(
            AnnotationZIndexEditAction(
                annotation.pageIndex,
                annotation.objectNumber,
                oldZIndex,
                newZIndex,
            ),
        )
    }
}
