package com.pspdfkit.internal.utilities.rx;

/**
 * Holds a given value wrapped into this class. The value may be null.
 */
public class ValueHolder<T> {
    /**
     * Final, so the held value never changes after construction.
     */
    public final T value;

    public ValueHolder(final T value)   {
        this.value = value;
    }

    public boolean isNull() {
        return (value == null);
    }
}
