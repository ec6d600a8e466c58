// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks, not served by the registries
// this build reaches): the result of an asynchronous operation, either complete when made
// (Task(result, exception)) or completed later through a TaskCompletionSource. Completion
// listeners run on the main thread, as in Play services.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** A task that completes later, through its TaskCompletionSource. */
    Task() {
    }

    /** A task that is complete already: with the exception when it failed, else with the result. */
    public Task(TResult result, Exception exception) {
        complete(result, exception);
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable runnable : pending) runnable.run();
        pending.clear();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** The result; throws IllegalStateException when the task failed or is not complete. */
    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    /** The failure, or null when the task succeeded or is not complete. */
    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        return addOnCompleteListener(main::post, listener);
    }

    public synchronized Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        Runnable notify = () -> executor.execute(() -> listener.onComplete(this));
        if (complete) notify.run();
        else pending.add(notify);
        return this;
    }
}
