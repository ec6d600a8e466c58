/*
 * Fans out annotation selection, creation-mode, settings and editing-mode events, plus annotation
 * create, update, remove and z-order changes, to listeners kept in six ListenerCollections, one
 * per listener type. The notify and confirm methods must run on the main thread, since
 * checkUiThread throws otherwise. Provider callbacks may arrive on any thread, so they are posted
 * to the main thread and only then forwarded. The dispatcher registers itself with the document's
 * annotation provider only while it has annotation-updated listeners, rechecking on setDocument
 * and through the change callback given to that collection.
 */
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.specialMode.AnnotationEventDispatcher;
import com.pspdfkit.internal.utilities.ListenerCollection;
import com.pspdfkit.internal.utilities.threading.ThreadingHelpersKt;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.Iterator;
import java.util.List;

public class DocumentAnnotationEventDispatcher implements AnnotationEventDispatcher, AnnotationProvider.OnAnnotationUpdatedListener {

    /**
     * Serves three kinds of events: single selection, the selection veto in
     * confirmAnnotationSelection, and selection finished.
     */
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationSelectedListener> selectedListeners = new ListenerCollection<>();

    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationDeselectedListener> deselectedListeners = new ListenerCollection<>();

    /**
     * One collection for entering, changing and exiting creation mode; settings changes use their
     * own collection below.
     */
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeChangeListener> creationModeListeners = new ListenerCollection<>();

    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> creationModeSettingsListeners = new ListenerCollection<>();

    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationEditingModeChangeListener> editingModeListeners = new ListenerCollection<>();

    /**
     * Null until setDocument is first called; while null, provider registration is skipped.
     */
    @Nullable
    private PdfDocument document;

    /**
     * The constructor callback routes changes to this collection into onListenersChanged, which
     * re-evaluates whether this dispatcher should stay registered with the provider.
     */
    @NonNull
    private final ListenerCollection<AnnotationProvider.OnAnnotationUpdatedListener> annotationUpdatedListeners = new ListenerCollection<>(listenerCollection -> onListenersChanged(listenerCollection));

    /**
     * Detaches from the previous provider only when a different document is set; setting the same
     * document again just re-runs the registration check. Example: with listeners present on
     * document A, setDocument(B) removes this dispatcher from A's provider and then adds it to
     * B's.
     */
    public void setDocument(@NonNull PdfDocument pdfDocument) {
        PdfDocument pdfDocument2 = this.document;
        if (pdfDocument2 != null && pdfDocument2 != pdfDocument) {
            pdfDocument2.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        }
        this.document = pdfDocument;
        updateProviderRegistration();
    }

    /**
     * Checks the main thread, then passes the annotation and flag unchanged to every selected
     * listener.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifySelected(@NonNull final Annotation annotation, final boolean z) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationSelected(annotation, z);
        }
    }

    /**
     * Same pattern as notifySelected, for the deselected listeners.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyDeselected(@NonNull final Annotation annotation, final boolean z) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationDeselectedListener> it = this.deselectedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationDeselected(annotation, z);
        }
    }

    /**
     * Acts as a veto: listeners are asked in iteration order and the first false ends the loop, so
     * later listeners are not asked. With three listeners where the second returns false, the
     * third is never called and the result is false. With no listeners the result is true.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public boolean confirmAnnotationSelection(@NonNull final AnnotationSelectionController annotationSelectionController, @NonNull final Annotation annotation, final boolean z) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            if (!it.next().onPrepareAnnotationSelection(annotationSelectionController, annotation, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list is passed as is to each listener, not copied.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifySelectionFinished(@NonNull final List<Annotation> list, final boolean z) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationSelectionFinished(list, z);
        }
    }

    /**
     * Enter, change and exit notifications all go to creationModeListeners, each to its own
     * callback method.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyCreationModeEntered(@NonNull final AnnotationCreationController annotationCreationController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onEnterAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Forwards the controller to onChangeAnnotationCreationMode on each creation-mode listener
     * after the main-thread check.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyCreationModeChanged(@NonNull final AnnotationCreationController annotationCreationController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onChangeAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Exit reuses the same collection, so a listener added for entering also receives exits.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyCreationModeExited(@NonNull final AnnotationCreationController annotationCreationController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onExitAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Settings changes go only to creationModeSettingsListeners, not to the mode-change listeners.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyCreationModeSettingsChanged(@NonNull final AnnotationCreationController annotationCreationController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> it = this.creationModeSettingsListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationCreationModeSettingsChange(annotationCreationController);
        }
    }

    /**
     * Editing-mode enter, change and exit mirror the creation-mode trio, using
     * editingModeListeners.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyEditingModeEntered(@NonNull final AnnotationEditingController annotationEditingController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onEnterAnnotationEditingMode(annotationEditingController);
        }
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyEditingModeChanged(@NonNull final AnnotationEditingController annotationEditingController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onChangeAnnotationEditingMode(annotationEditingController);
        }
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void notifyEditingModeExited(@NonNull final AnnotationEditingController annotationEditingController) {
        checkUiThread();
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            it.next().onExitAnnotationEditingMode(annotationEditingController);
        }
    }

    /**
     * Adding and removing listeners does not call checkUiThread, unlike the notify methods.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationSelectedListener(@NonNull final AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.add(onAnnotationSelectedListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationSelectedListener(@NonNull final AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.remove(onAnnotationSelectedListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationDeselectedListener(@NonNull final AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.add(onAnnotationDeselectedListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationDeselectedListener(@NonNull final AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.remove(onAnnotationDeselectedListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationCreationModeChangeListener(@NonNull final AnnotationManager.OnAnnotationCreationModeChangeListener onAnnotationCreationModeChangeListener) {
        this.creationModeListeners.add(onAnnotationCreationModeChangeListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationCreationModeChangeListener(@NonNull final AnnotationManager.OnAnnotationCreationModeChangeListener onAnnotationCreationModeChangeListener) {
        this.creationModeListeners.remove(onAnnotationCreationModeChangeListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationCreationModeSettingsChangeListener(@NonNull final AnnotationManager.OnAnnotationCreationModeSettingsChangeListener onAnnotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.add(onAnnotationCreationModeSettingsChangeListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationCreationModeSettingsChangeListener(@NonNull final AnnotationManager.OnAnnotationCreationModeSettingsChangeListener onAnnotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.remove(onAnnotationCreationModeSettingsChangeListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationEditingModeChangeListener(@NonNull final AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.add(onAnnotationEditingModeChangeListener);
    }

    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationEditingModeChangeListener(@NonNull final AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.remove(onAnnotationEditingModeChangeListener);
    }

    /**
     * Changes to this collection pass through its change callback into updateProviderRegistration,
     * which is how provider registration follows the listener count.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void addOnAnnotationUpdatedListener(@NonNull final AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        this.annotationUpdatedListeners.add(onAnnotationUpdatedListener);
    }

    /**
     * Removing the last listener leaves the collection empty, and the next registration check
     * detaches this dispatcher from the provider.
     */
    @Override // com.pspdfkit.internal.specialMode.AnnotationEventDispatcher
    public void removeOnAnnotationUpdatedListener(@NonNull final AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        this.annotationUpdatedListeners.remove(onAnnotationUpdatedListener);
    }

    /**
     * Provider callbacks may come from a background thread; the work is posted with
     * runOnMainThread so forwarding happens on the main thread, the same thread the notify methods
     * require.
     */
    @Override // com.pspdfkit.annotations.AnnotationProvider.OnAnnotationUpdatedListener
    public void onAnnotationCreated(@NonNull final Annotation annotation) {
        ThreadingHelpersKt.runOnMainThread(() -> dispatchAnnotationCreated(annotation));
    }

    @Override // com.pspdfkit.annotations.AnnotationProvider.OnAnnotationUpdatedListener
    public void onAnnotationUpdated(@NonNull final Annotation annotation) {
        ThreadingHelpersKt.runOnMainThread(() -> dispatchAnnotationUpdated(annotation));
    }

    /**
     * Removal is posted to the main thread the same way as creation and update.
     */
    @Override // com.pspdfkit.annotations.AnnotationProvider.OnAnnotationUpdatedListener
    public void onAnnotationRemoved(@NonNull final Annotation annotation) {
        ThreadingHelpersKt.runOnMainThread(() -> dispatchAnnotationRemoved(annotation));
    }

    /**
     * The index and both lists are captured and forwarded untouched.
     */
    @Override // com.pspdfkit.annotations.AnnotationProvider.OnAnnotationUpdatedListener
    public void onAnnotationZOrderChanged(final int i, @NonNull final List<Annotation> list, @NonNull final List<Annotation> list2) {
        ThreadingHelpersKt.runOnMainThread(() -> dispatchZOrderChanged(i, list, list2));
    }

    /**
     * The collection argument is ignored; only the current state of annotationUpdatedListeners
     * matters.
     */
    private void onListenersChanged(ListenerCollection<?> listenerCollection) {
        updateProviderRegistration();
    }

    // Only listen to the document's annotation provider while there are listeners to forward to.
    private void updateProviderRegistration() {
        // With no document yet there is no provider to register with; setDocument re-runs this
        // check later.
        PdfDocument pdfDocument = this.document;
        if (pdfDocument == null) {
            return;
        }
        // An empty collection means no one to forward to, so this dispatcher detaches; otherwise
        // add is called on every check while listeners remain.
        if (this.annotationUpdatedListeners.isEmpty()) {
            pdfDocument.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        } else {
            this.document.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
        }
    }

    /**
     * Empties all six collections without a main-thread check.
     */
    public void clearAllListeners() {
        this.annotationUpdatedListeners.clear();
        this.creationModeListeners.clear();
        this.creationModeSettingsListeners.clear();
        this.editingModeListeners.clear();
        this.selectedListeners.clear();
        this.deselectedListeners.clear();
    }

    /**
     * Throws with this message when called off the main thread; every notify and confirm method
     * calls it first.
     */
    private void checkUiThread() {
        ThreadingHelpersKt.throwIfNotOnMainThread("Annotation listeners touched on non ui thread.");
    }

    /**
     * The dispatch methods run on the main thread after posting and iterate the listeners
     * registered when the task runs, not when the provider event arrived.
     */
    private void dispatchAnnotationCreated(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.annotationUpdatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationCreated(annotation);
        }
    }

    private void dispatchAnnotationUpdated(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.annotationUpdatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationUpdated(annotation);
        }
    }

    private void dispatchAnnotationRemoved(Annotation annotation) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.annotationUpdatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationRemoved(annotation);
        }
    }

    /**
     * Takes raw List types; both lists reach the listeners unchanged.
     */
    private void dispatchZOrderChanged(int i, List list, List list2) {
        Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.annotationUpdatedListeners.iterator();
        while (it.hasNext()) {
            it.next().onAnnotationZOrderChanged(i, list, list2);
        }
    }
}
