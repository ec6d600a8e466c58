/*
 * Undoes and redoes a CompositeEdit by asking the registry for each inner edit's executor and
 * calling it in turn. Redo walks the list front to back and undo walks it back to front, so for
 * edits A, B, C redo runs A, B, C and undo runs C, B, A. It has no listener of its own; any
 * notifications come from the inner executors.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import com.pspdfkit.undo.exceptions.RedoEditFailedException;
import com.pspdfkit.undo.exceptions.UndoEditFailedException;

/** Undo/redo executor for CompositeEdit. */
public class CompositeUndoExecutor extends BaseUndoExecutor<CompositeEdit> {
    private final UndoExecutorRegistry registry;

    public CompositeUndoExecutor(final UndoExecutorRegistry registry) {
        super(CompositeEdit.class);
        this.registry = registry;
    }

    @Override
    public boolean canUndo(@NonNull CompositeEdit edit) {
        // An empty composite is reported as neither undoable nor redoable.
        if (edit.getEdits().isEmpty()) {
            return false;
        }
        // Undoing works in the reverse order, so check the last edit first.
        Edit lastEdit = edit.getEdits().get(edit.getEdits().size() - 1);
        UndoExecutor executor = registry.getExecutorFor(lastEdit);
        // Only the edit that would run first is checked, not the others.
        return executor != null && executor.canUndo(lastEdit);
    }

    @Override
    public boolean canRedo(@NonNull CompositeEdit edit) {
        if (edit.getEdits().isEmpty()) {
            return false;
        }
        // Redoing works in the normal order, so check the first edit.
        Edit firstEdit = edit.getEdits().get(0);
        UndoExecutor executor = registry.getExecutorFor(firstEdit);
        return executor != null && executor.canRedo(firstEdit);
    }

    @Override
    public void doRedo(@NonNull final CompositeEdit edit) throws RedoEditFailedException {
        for (final Edit innerEdit : edit.getEdits()) {
            final UndoExecutor<? super Edit> innerExecutor = registry.getExecutorFor(innerEdit);
            // If an inner redo throws, the loop stops and the edits before it stay redone.
            innerExecutor.redo(innerEdit);
        }
    }

    @Override
    public void doUndo(@NonNull final CompositeEdit edit) throws UndoEditFailedException {
        for (int i = edit.getEdits().size() - 1; i >= 0; --i) {
            final Edit innerEdit = edit.getEdits().get(i);
            final UndoExecutor<? super Edit> innerExecutor = registry.getExecutorFor(innerEdit);
            // If an inner undo throws, the loop stops and the edits after it in the list stay
            // undone.
            innerExecutor.undo(innerEdit);
        }
    }
}
