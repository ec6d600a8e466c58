// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (play-services-tasks, not served
// by the registries this build reaches): the producer side of a Task, completed once with a result
// or a failure.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
