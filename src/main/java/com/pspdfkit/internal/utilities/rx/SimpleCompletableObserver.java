package com.pspdfkit.internal.utilities.rx;

import com.pspdfkit.utils.PdfLog;

/**
 * An observer for completables that does nothing on completion and logs errors using {@link PdfLog}.
 */
public class SimpleCompletableObserver extends io.reactivex.rxjava3.observers.a_2 {
    private final String LOG_TAG = "PSPDF.SimpCompObserver";

    @Override
    public void onComplete() {
        // Nothing to do on completion.
    }

    @Override
    public void onError(final Throwable th) {
        // Errors are only logged and not rethrown, so the failure ends here.
        PdfLog.e(LOG_TAG, th, "Exception in observer!");
    }
}
