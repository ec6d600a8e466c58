package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.jni.NativeContentEditingResult

/**
 * Class which holds a converted result returned by a content editing operation and the
 * original [NativeContentEditingResult] from which it was created.
 */
class ConvertedEditingResult<T>(val convertedJSONResult: T, val nativeResult: NativeContentEditingResult) {

    /**
     * Success depends only on the native error. convertedJSONResult is not consulted.
     */
    val isSuccess: Boolean
        get() = nativeResult.error == null

    val isFailure: Boolean
        get() = !isSuccess
}
