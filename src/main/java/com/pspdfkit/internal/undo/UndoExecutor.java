package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

/**
 * Executes an Edit for a specific class.
 *
 * <p>Provides the undo/redo implementation for an {@link Edit} class.
 *
 * @param <E> Edit subclass supported.
 */
public interface UndoExecutor<E extends Edit> {

    /**
     * Undoes a previously applied or redone Edit of the referenced Edit type.
     *
     * @param edit the edit to undo
     * @throws UndoEditFailedException if the edit failed.
     */
    void undo(@NonNull E edit) throws UndoEditFailedException;

    /**
     * Redoes a edit of the referenced Edit type.
     *
     * @param edit the edit to redo
     * @throws RedoEditFailedException if the edit failed.
     */
    void redo(@NonNull E edit) throws RedoEditFailedException;

    /** Checks if an edit can be undone. */
    boolean canUndo(@NonNull E edit);

    /** Checks if an edit can be redone. */
    boolean canRedo(@NonNull E edit);

    /** @return the class of the edits supported. */
    Class<? extends Edit> getEditClass();

    /** @return {@code true} if this executor can handle the given subclass of the EditType. */
    default <T extends E> boolean handlesEditClass(@NonNull final Class<T> editClass) {
        // With the default false, the registry's subclass fallback never picks this executor. It
        // is then found only by an exact class match. Override this to also serve subclasses of
        // getEditClass().
        return false;
    }
}
