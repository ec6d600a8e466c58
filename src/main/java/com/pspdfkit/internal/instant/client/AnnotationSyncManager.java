/*
 * Runs Instant syncs against the server layer and turns the native callbacks into a progress
 * stream. The constructor registers this object as a ServerLayerListener. observeSync leads to
 * syncInternal, which reads the current syncSubject and then asks the native layer to start a
 * sync. Progress from an attached reporter is forwarded into that syncSubject. Completion emits
 * full progress and completes it, failure errors it, and both detach the observer and replace
 * syncSubject for the next sync. Incoming server changes are applied under the document's write
 * lock and the annotation provider's monitor.
 */
package com.pspdfkit.internal.instant.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.instant.client.InstantProgress;
import com.pspdfkit.instant.exceptions.InstantSyncException;
import com.pspdfkit.instant.internal.jni.NativeInstantError;
import com.pspdfkit.instant.internal.jni.NativeProgressObserver;
import com.pspdfkit.instant.internal.jni.NativeProgressReporter;
import com.pspdfkit.instant.internal.jni.NativeServerChangeApplicator;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;
import com.pspdfkit.instant.internal.jni.NativeSyncRequestHint;
import com.pspdfkit.instant.internal.jni.NativeSyncRequestType;
import com.pspdfkit.internal.instant.core.InstantErrorMapper;
import com.pspdfkit.internal.instant.document.InstantDocumentState2;
import com.pspdfkit.internal.instant.utilities.InstantErrorUtils;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.s_2;

import java.util.HashSet;

/**
 * Responsible for tracking sync process.
 */
public final class AnnotationSyncManager implements ServerLayerListener {

    /**
     * Emitted by onSyncCompleted as the last item: progress 100 with the final flag set, the same
     * argument order ProgressForwarder uses.
     */
    private static final InstantProgress completeProgress = new InstantProgress(100, true);

    @NonNull private final String logTag = "PSPDF.InstAnnotSyncMgr";
    /**
     * Not final, because detachProgressObserver replaces it after every completed or failed sync.
     */
    @NonNull private d4.d syncSubject = d4.d.e0();
    /**
     * Set together with progressObserver in attachProgressReporter and cleared together in
     * detachProgressObserver, both synchronized on this object.
     */
    @Nullable private NativeProgressReporter progressReporter;
    @Nullable private NativeProgressObserver progressObserver;
    @NonNull private final InstantDocumentState2 document;
    @NonNull private final InstantClient client;
    @NonNull private final SearchBarUiData syncStateNotifier;

    public AnnotationSyncManager(@NonNull final InstantDocumentState2 instantDocumentState) {
        this.document = instantDocumentState;
        this.client = instantDocumentState.getInstantDocumentDescriptor().getInternal();
        this.syncStateNotifier = client.getEventNotifier();
        // Native callbacks can reach this object from here on, and the shown code never removes
        // the listener.
        this.syncStateNotifier.addServerLayerListener(this);
    }

    /**
     * Starts the requested sync and emits its progress.
     *
     * @param pushChanges whether local changes should be pushed to the server.
     * @param rebase whether the server should keep feeding the client with updates when they become available.
     */
    @NonNull
    public io.reactivex.rxjava3.core.h_2 observeSync(final boolean pushChanges, final boolean rebase) {
        // syncInternal is passed as a lambda, so no sync starts when observeSync is called, only
        // when that lambda runs.
        return io.reactivex.rxjava3.core.h_2.p(() -> syncInternal(pushChanges, rebase));
    }

    private j6.a_2 syncInternal(final boolean pushChanges, final boolean rebase) {
        // Read before startSync because a start error runs onSyncFailed synchronously, which
        // errors this instance and then replaces the field; the returned stream still carries that
        // error.
        final d4.d subject = syncSubject;
        startSync(pushChanges, rebase);
        return subject.a0(BackpressureStrategy.LATEST);
    }

    private void startSync(final boolean pushChanges, final boolean rebase) {
        NativeSyncRequestHint requestHint = rebase ?
                NativeSyncRequestHint.LISTEN_FOR_UPDATES : NativeSyncRequestHint.FETCH_UPDATES;

        // Pushing overrides the rebase flag: (true, true) gives PUSH_CHANGES, (false, true) gives
        // LISTEN_FOR_UPDATES, and (false, false) gives FETCH_UPDATES.
        if (pushChanges) {
            requestHint = NativeSyncRequestHint.PUSH_CHANGES;
        }

        // Uses the same monitor as applyChanges, so starting a sync cannot interleave with
        // applying server changes.
        synchronized (document.getAnnotationProvider()) {
            final NativeInstantError syncStartError = client.getNativeLayer().startSyncingWithHint(requestHint);
            if (syncStartError != null) {
                // A start error takes the same path as a failure reported later, including the
                // possible restart there.
                onSyncFailed(client.getNativeLayer(), syncStartError);
            }
        }
    }

    @Override
    public synchronized void attachProgressReporter(@NonNull final NativeServerDocumentLayer layer,
                                                    @NonNull final NativeSyncRequestType syncRequestType,
                                                    @Nullable final NativeProgressReporter oldReporter,
                                                    @NonNull final NativeProgressReporter newReporter) {
        // If there is a progress reporter attached, check if it has changed.
        if (progressReporter != null && progressReporter != oldReporter) {
            return;
        }

        // Reached when no reporter is held or oldReporter is the one held. The new forwarder binds
        // to the syncSubject instance that is current at this moment.
        progressReporter = newReporter;
        progressObserver = new ProgressForwarder(syncSubject);
        progressReporter.addObserver(progressObserver);

        // Listening for changes does not notify about a sync state change.
        if (syncRequestType != NativeSyncRequestType.LISTEN_FOR_CHANGES) {
            syncStateNotifier.notifySyncStateChanged();
        }
    }

    @Override
    public void onSyncStarted(final NativeServerDocumentLayer layer) {
        syncStateNotifier.notifySyncStateChanged();
    }

    @Override
    public void onSyncCompleted(@NonNull final NativeServerDocumentLayer layer) {
        // Full progress is pushed before completion, so subscribers see 100 even if the reporter
        // never reported it.
        syncSubject.onNext(completeProgress);
        syncSubject.onComplete();

        // This also swaps in a new syncSubject, so a later observeSync never receives the
        // completed instance.
        detachProgressObserver();
        syncStateNotifier.notifySyncFinished();
        syncStateNotifier.notifySyncStateChanged();
    }

    @Override
    public void onSyncFailed(@NonNull final NativeServerDocumentLayer layer, @NonNull final NativeInstantError error) {
        final InstantSyncException exception = toSyncException(error);

        syncSubject.onError(exception);

        detachProgressObserver();
        syncStateNotifier.notifySyncFailed(exception);
        syncStateNotifier.notifySyncStateChanged();

        // A tracked error is logged and ends the cycle. Any other error starts a new non-pushing
        // sync at once, which keeps listening if the document is listening.
        if (InstantErrorUtils.isTrackedError(exception.getErrorCode())) {
            PdfLog.e(logTag, "Failed sync. ID: %s; Message: %s", exception.getErrorCode().name(), exception.getMessage());
        } else {
            startSync(false, document.isListeningToServerChanges());
        }
    }

    @Override
    public void onChangesReceived(@NonNull final NativeServerDocumentLayer layer,
                                  @NonNull final NativeServerChangeApplicator serverChangesApplicator) {

        // The write lock covers only the apply step. didRefreshAfterApplyingChanges runs after it
        // is released.
        document.getReadWriteLock().writeLock().lock();

        try {
            applyChanges(serverChangesApplicator);
        } finally {
            document.getReadWriteLock().writeLock().unlock();
        }

        client.getNativeLayer().didRefreshAfterApplyingChanges(serverChangesApplicator, document.isListeningToServerChanges());
    }

    @Override
    public void onLayerRefreshRequested(final NativeServerDocumentLayer layer) {
        syncStateNotifier.notifyLayerRefreshRequested();
    }

    /**
     * Applies server changes and invalidates the affected pages.
     *
     * @param changes to be applied to the local copy of the document.
     */
    private void applyChanges(@NonNull final NativeServerChangeApplicator changes) {
        // The lock order here is the document's write lock, taken by the caller, and then the
        // annotation provider's monitor.
        synchronized (document.getAnnotationProvider()) {
            document.getAnnotationProvider().prepareForChanges();
            // prepareForChanges must run before apply. A null page set means no pages are
            // invalidated.
            final HashSet<Integer> invalidatedPages = changes.apply().getInvalidatedPages();
            if (invalidatedPages != null) {
                document.getAnnotationProvider().invalidatePages(invalidatedPages);
            }
        }
    }

    @NonNull
    private static InstantSyncException toSyncException(@NonNull final NativeInstantError error) {
        // The native code is mapped to an Instant error code, and the message and underlying error
        // are kept unchanged.
        return new InstantSyncException(
                InstantErrorMapper.toInstantErrorCode(error.getCode()),
                error.getMessage(),
                error.getUnderlyingError());
    }

    private synchronized void detachProgressObserver() {
        if (progressReporter != null && progressObserver != null) {
            progressReporter.removeObserver(progressObserver);
            progressReporter = null;
            progressObserver = null;
        }
        // reset observable
        syncSubject = d4.d.e0();
    }

    /**
     * Only onProgress forwards anything. Success, cancellation and error reach the stream through
     * onSyncCompleted and onSyncFailed instead.
     */
    private static class ProgressForwarder extends NativeProgressObserver {
        @NonNull private final s_2 subject;

        private ProgressForwarder(@NonNull final s_2 syncSubject) {
            this.subject = syncSubject;
        }

        @Override
        public void onSuccess(@NonNull final NativeProgressReporter reporter) {
        }

        @Override
        public void onCancellation(@NonNull final NativeProgressReporter reporter) {
        }

        @Override
        public void onProgress(@NonNull final NativeProgressReporter reporter) {
            // The reporter's current progress is narrowed to int by the cast, and its final-state
            // flag is passed through as is.
            subject.onNext(new InstantProgress((int) reporter.getCurrentProgress(), reporter.isInFinalState()));
        }

        @Override
        public void onError(@NonNull final NativeProgressReporter reporter,
                            @NonNull final NativeInstantError error) {
        }
    }
}
