/*
 * Groups edits into one unit that CompositeUndoExecutor redoes in list order and undoes in reverse
 * order.
 */
package com.pspdfkit.internal.undo;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

/** Defines a set of edits which have to be performed together. */
public class CompositeEdit implements Edit {
    @NonNull private final List<? extends Edit> edits;

    public CompositeEdit(@NonNull final List<? extends Edit> edits) {
        // Keeps the given list itself, so later changes to that list change this edit.
        this.edits = edits;
    }

    @NonNull
    public List<? extends Edit> getEdits() {
        return edits;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompositeEdit)) {
            return false;
        }
        final CompositeEdit that = (CompositeEdit) o;
        // Two composites are equal when their lists are equal, which for lists means the same
        // edits in the same order.
        return Objects.equals(edits, that.edits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(edits);
    }
}
