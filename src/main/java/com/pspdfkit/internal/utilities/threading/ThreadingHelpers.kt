/*
 * Checks for and moves work onto the Android main thread, which is detected by comparing the
 * current Looper with the main Looper.
 */
package com.pspdfkit.internal.utilities.threading

import android.os.Looper
import java.util.concurrent.Callable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A thread with no Looper gets null, so it counts as off the main thread.
 */
internal val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

internal fun throwIfOnMainThread(exceptionMessage: String) {
    check(!isMainThread) { exceptionMessage }
}

internal fun throwIfNotOnMainThread(exceptionMessage: String) {
    check(isMainThread) { exceptionMessage }
}

/**
 * Off the main thread the runnable is only queued on the Main dispatcher and this returns at once.
 */
internal fun runOnMainThread(runnable: Runnable) {
    if (isMainThread) {
        runnable.run()
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            runnable.run()
        }
    }
}

internal fun <Result : Any> runOnMainThread(callable: Callable<Result>): Result {
    return if (isMainThread) {
        callable.call()
    } else {
        // Blocks the calling thread until the main thread has produced the result.
        runBlocking {
            withContext(Dispatchers.Main) {
                callable.call()
            }
        }
    }
}
