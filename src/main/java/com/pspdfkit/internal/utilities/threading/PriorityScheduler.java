package com.pspdfkit.internal.utilities.threading;

import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.pspdfkit.utils.PdfLog;

import disposables.CompositeDisposable;
import disposables.Disposable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import schedulers.ScheduledRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler that supports task prioritization and has its own pool of threads that execute the
 * tasks. The threads run with background priority, see {@link Process#setThreadPriority(int)}.
 */
public class PriorityScheduler {

    /**
     * Queue entry ordered by priority, higher first, then by enqueue time, earlier first.
     */
    private static class PriorityTask implements Runnable, Comparable<PriorityTask> {

        private final Runnable task;
        private final int priority;
        private final long enqueueTime;

        private PriorityTask(final Runnable task, final int priority) {
            // Monotonic clock, so wall-clock changes can't reorder waiting tasks.
            this.enqueueTime = SystemClock.elapsedRealtimeNanos();
            this.task = task;
            this.priority = priority;
        }

        @Override
        public int compareTo(@NonNull final PriorityTask other) {
            if (other.priority == this.priority) {
                // Escalate by time if they are the same priority. Smaller enqueueTime means
                // that the task has been in the queue longer -> compare returns a lower value ->
                // it finishes first.
                final long result = this.enqueueTime - other.enqueueTime;
                // Clamp the long difference to int range: a gap of 3,000,000,000 ns exceeds
                // Integer.MAX_VALUE (2,147,483,647), and a plain cast would wrap negative and flip
                // the order.
                if (result <= Integer.MIN_VALUE) {
                    return Integer.MIN_VALUE;
                }
                return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
            } else {
                // Higher priority goes first.
                return other.priority - this.priority;
            }
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PriorityTask)) {
                return false;
            }

            final PriorityTask that = (PriorityTask) o;

            // Enqueue time is part of equality, so two wrappers of one runnable at one priority
            // stay distinct and remove() drops only the one asked for.
            return priority == that.priority &&
                   enqueueTime == that.enqueueTime &&
                   task.equals(that.task);
        }

        @Override
        public int hashCode() {
            int result = task.hashCode();
            result = 31 * result + priority;
            return result;
        }

        @Override
        public void run() {
            this.task.run();
        }
    }

    /**
     * Workers stop when this is false; a worker blocked in take() only notices after being
     * interrupted.
     */
    private boolean running = true;
    /**
     * One queue shared by every scheduler from newScheduler, so their priorities compete with each
     * other.
     */
    @NonNull private final PriorityBlockingQueue<PriorityTask> queue = new PriorityBlockingQueue<>();
    @NonNull private final Future[] workers;
    @NonNull private final ExecutorService executor;

    /**
     * Initialize the scheduler with the given number of threads, each running within its own
     * worker loop.
     *
     * @param name The name of the pool's threads
     * @param threads The number of threads in the pool
     */
    public PriorityScheduler(@NonNull final String name, final int threads) {
        // Exactly one long-running worker loop per pool thread.
        executor = Executors.newFixedThreadPool(threads, runnable -> newThread(name, runnable));
        workers = new Future[threads];
        for (int i = 0; i < threads; ++i) {
            final PriorityScheduler scheduler = this;
            workers[i] = this.executor.submit(() -> scheduler.workerLoop());
        }
    }

    private static Thread newThread(final String name, final Runnable workerLoop) {
        final Thread thread = new Thread(workerLoop, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Creates a new scheduler whose tasks are all queued with the given priority.
     *
     * @param priority The priority all the tasks of the new scheduler will have
     * @return A new scheduler with the given priority
     */
    @NonNull
    public Scheduler newScheduler(final int priority) {
        return new PriorityWorkerScheduler(priority);
    }

    static PriorityBlockingQueue queueOf(final PriorityScheduler scheduler) {
        return scheduler.queue;
    }

    /** Talks to the pool and ISN'T guaranteed to be immediate. The method can return even before
     * the pool shuts down, although it will try to do it as quickly as possible. */
    public void shutdown() {
        this.running = false;
        // Cancelling with interrupt wakes workers blocked in take(), and the InterruptedException
        // ends their loop.
        for (final Future worker : this.workers) {
            worker.cancel(true);
        }
        this.executor.shutdownNow();
    }

    /**
     * Shuts the scheduler down and waits up to the given time for its threads to terminate.
     *
     * @param timeoutMillis The time in milliseconds to wait for the termination
     */
    public void shutdownAndAwait(final long timeoutMillis) {
        shutdown();
        try {
            // The boolean result is ignored, so this returns after the timeout even if threads are
            // still running.
            this.executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            PdfLog.i(
                    "PSPDF.PriorityScheduler",
                    "Awaiting for the scheduler's termination failed but the exception " +
                            "was ignored. Maybe it's already terminated?");
        }
    }

    private void workerLoop() {
        // Just keep on taking tasks and running them until the quit signal comes.
        while (this.running) {
            // Set before every task, so a priority change made by one task doesn't carry into the
            // next.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                takeAndRun(queue);
            } catch (final InterruptedException e) {
                // We get interrupted while waiting on the queue when the scheduler is shut
                // down -> stop this worker.
                break;
            } catch (final Exception e) {
                // Any other exception would end this worker without a chance of restarting it.
                // Log it so it isn't hidden.
                PdfLog.e("PSPDF.PriorityScheduler", e, "Unhandled exception on priority scheduler");
                // Keep this worker looping so the pool doesn't lose a thread.
                continue;
            }
        }
    }

    private static void takeAndRun(@NonNull final PriorityBlockingQueue<PriorityTask> queue)
            throws InterruptedException {
        queue.take().run();
    }

    private class PriorityWorkerScheduler extends Scheduler {

        private final int priority;

        public PriorityWorkerScheduler(final int priority) {
            this.priority = priority;
        }

        @Override
        public Scheduler.Worker createWorker() {
            return new PriorityWorker(queueOf(PriorityScheduler.this), this.priority);
        }
    }

    private static class PriorityWorker extends Scheduler.Worker {

        private final PriorityBlockingQueue<PriorityTask> queue;
        private final int priority;

        @NonNull
        private final CompositeDisposable disposables = new CompositeDisposable();

        public PriorityWorker(
                final PriorityBlockingQueue<PriorityTask> queue,
                final int priority) {
            this.queue = queue;
            this.priority = priority;
        }

        @Override
        public void dispose() {
            // Runs the removal actions, pulling this worker's not-yet-taken tasks from the queue;
            // tasks already running continue.
            this.disposables.dispose();
        }

        @Override
        public boolean isDisposed() {
            return this.disposables.isDisposed();
        }

        @Override
        public Disposable schedule(@NonNull final Runnable task, final long delay, @NonNull final TimeUnit unit) {
            final ScheduledRunnable scheduled = new ScheduledRunnable(task, this.disposables);
            final PriorityWorker worker = this;
            final Disposable[] removal = new Disposable[1];
            final PriorityTask priorityTask = new PriorityTask(() -> {
                // Taken from the queue, so the removal action is no longer needed.
                worker.disposables.delete(removal[0]);
                // ScheduledRunnable.run does not check disposal itself, so a disposed task is skipped here.
                if (!scheduled.isDisposed()) {
                    scheduled.run();
                }
            }, this.priority);
            // Registered so disposing the worker removes this task if no thread has taken it yet.
            removal[0] = Disposable.fromAction(() -> worker.removeTask(priorityTask));
            this.disposables.add(removal[0]);
            if (delay <= 0) {
                // The queue is unbounded, so this offer never waits and the task can be taken at once.
                this.queue.offer(priorityTask);
            } else {
                // The queue has no delay of its own, so the task is enqueued once it is due.
                Schedulers.computation().scheduleDirect(() -> {
                    worker.queue.offer(priorityTask);
                    if (worker.isDisposed()) {
                        worker.queue.remove(priorityTask);
                    }
                }, delay, unit);
            }
            return scheduled;
        }

        private void removeTask(final PriorityTask priorityTask) throws Throwable {
            this.queue.remove(priorityTask);
        }
    }
}
