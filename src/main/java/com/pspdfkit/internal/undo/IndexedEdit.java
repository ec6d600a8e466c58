package com.pspdfkit.internal.undo;

import androidx.annotation.IntRange;

/** Base class for edits that refer to an item by its index. */
public abstract class IndexedEdit implements Edit {
    /** The index the edit refers to. */
    @IntRange(from = 0)
    public final int index;

    /**
     * The range is only annotated; the constructor does not check it.
     */
    protected IndexedEdit(@IntRange(from = 0) final int index) {
        this.index = index;
    }
}
