/*
 * Declares an abstract Maybe observer base whose success, error and completion callbacks must all
 * be supplied by subclasses.
 */
package com.pspdfkit.internal.utilities.rx;

public abstract class SimpleMaybeObserver<T> extends io.reactivex.rxjava3.observers.b_2<T> {
    private final String logTag = "PSPDF.SimMaybeObserver";

    @Override
    public abstract void onSuccess(T t);

    @Override
    public abstract void onError(Throwable th);

    @Override
    public abstract void onComplete();
}
