package com.pspdfkit.internal.utilities.threading;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.h_2;
import processors.FlowableProcessor;
import processors.PublishProcessor;

public class SubjectHolder<T> {

    private FlowableProcessor subject = PublishProcessor.create().asProcessor();

    /**
     * Gets the flowable of the underlying subject, replacing the subject with a new one
     * if it has already terminated. Access is synchronized.
     *
     * @return The user-visible input and output flowable.
     */
    @NonNull
    public h_2 getFlowable()
    {
        synchronized (this) {
            // A terminated processor only passes its terminal event to new subscribers, so a fresh
            // one is made; existing subscribers stay on the old one.
            if (this.subject.hasComplete() || this.subject.hasThrowable()) {
                this.subject = PublishProcessor.create().asProcessor();
            }
            return this.subject.asFlowable();
        }
    }

    /**
     * Emits the given value to all currently subscribed listeners of
     * the underlying flowable.
     *
     * @param value The value to emit.
     */
    public void emit(@NonNull final T value)
    {
        // Only current subscribers receive the value; nothing is buffered for later ones.
        this.subject.onNext(value);
    }
}
