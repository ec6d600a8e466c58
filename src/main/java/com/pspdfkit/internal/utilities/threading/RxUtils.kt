/*
 * RxJava helpers for disposing subscriptions, chaining into a CompositeDisposable and wrapping
 * nullable values as a Maybe.
 */
package com.pspdfkit.internal.utilities.threading

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action

internal fun disposeAndClear(disposable: Disposable?): Disposable? {
    return disposeAndClearWithCallback(disposable, null)
}

/**
 * Always returns null, for use as field = disposeAndClear(field); onDispose runs only when this
 * call disposed something.
 */
internal fun disposeAndClearWithCallback(disposable: Disposable?, onDispose: Action?): Disposable? {
    if (disposable != null && !disposable.isDisposed) {
        disposable.dispose()
        onDispose?.run()
    }
    return null
}

/**
 * Returns the receiver so it can be chained.
 */
internal fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}

internal fun <T : Any> justOrEmpty(value: T?): Maybe<T> {
    return if (value != null)
        Maybe.just(value)
    else
        Maybe.empty()
}
