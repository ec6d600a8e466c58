/*
 * Wraps the undo and redo of one edit type: the public undo and redo are final and call the
 * subclass's doUndo or doRedo, then pass the edit to an optional listener. The listener call goes
 * through a chain given UiSchedulers.mainThread(), so it does not run inside the undo or redo call
 * itself. If doUndo or doRedo throws, the method exits before the listener is scheduled, so the
 * listener only hears about edits that completed.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.Preconditions;
import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.q_2;
import schedulers.UiSchedulers;

/** A helper class that implements common EditExecutor functionality. */
public abstract class BaseUndoExecutor<T extends Edit> implements UndoExecutor<T> {
    private final String logTag = "PSPDF.BaseUndoExecutor";

    /**
     * Listener that gets called during/after applying an edit. This should always be called on the
     * UI thread.
     */
    public interface UndoExecutorListener<T extends Edit> {
        void onEdit(BaseUndoExecutor<? extends T> executor, T edit);
    }

    @NonNull private final Class<T> editClass;
    @Nullable private final UndoExecutorListener<? super T> listener;

    protected BaseUndoExecutor(final Class<T> editClass) {
        this(editClass, null);
    }

    protected BaseUndoExecutor(
            @NonNull final Class<T> editClass,
            @Nullable final UndoExecutorListener<? super T> listener) {
        // Fails fast on a null class, since the registry keys executors by the value getEditClass
        // returns.
        Preconditions.requireArgumentNotNull(editClass, "editClass");

        this.editClass = editClass;
        this.listener = listener;
    }

    @Override
    public final void redo(@NonNull final T edit) throws RedoEditFailedException {
        doRedo(edit);
        notifyListenerAsync(edit);
    }

    @Override
    @NonNull
    public final Class<T> getEditClass() {
        return editClass;
    }

    private void invokeListener(Edit edit, UndoExecutorListener listener) {
        try {
            listener.onEdit(this, edit);
        } catch (Exception e) {
            // An exception from the listener is logged and swallowed, so it never reaches the
            // caller of undo or redo.
            PdfLog.e(logTag, e, "UndoExecutorListener listener threw unexpected exception");
        }
    }

    // Send the notification to the UI thread
    private void notifyListenerAsync(final T edit) {
        // With no listener, nothing is scheduled.
        if (listener == null) {
            return;
        }

        q_2.L(listener)
                .N(UiSchedulers.mainThread())
                .S(undoExecutorListener -> invokeListener(edit, (UndoExecutorListener) undoExecutorListener));
    }

    @Override
    public final void undo(@NonNull final T edit) throws UndoEditFailedException {
        doUndo(edit);
        notifyListenerAsync(edit);
    }

    protected abstract void doRedo(@NonNull final T edit) throws RedoEditFailedException;

    protected abstract void doUndo(@NonNull final T edit) throws UndoEditFailedException;
}
