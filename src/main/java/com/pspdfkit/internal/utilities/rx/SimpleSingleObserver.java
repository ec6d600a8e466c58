package com.pspdfkit.internal.utilities.rx;

import com.pspdfkit.utils.PdfLog;

/**
 * An observer for singles that ignores the emitted value and logs errors using {@link PdfLog}.
 */
public class SimpleSingleObserver<T> extends io.reactivex.rxjava3.observers.c_2<T> {
    private final String LOG_TAG = "PSPDF.SimpSingObserver";

    @Override
    public void onSuccess(final T t) {
        // The emitted value is ignored.
    }

    @Override
    public void onError(final Throwable th) {
        // Errors are only logged and not rethrown; the success value is dropped.
        PdfLog.e(LOG_TAG, th, "Exception in observer!");
    }
}
