package com.pspdfkit.internal.annotations

import com.pspdfkit.internal.jni.NativeAnnotation

/**
 * Holds a reference to a native annotation.
 */
interface NativeAnnotationHolder {
    /**
     * Returns the native annotation.
     */
    val nativeAnnotation: NativeAnnotation?

    /**
     * Call to release the reference of the native annotation in the holder.
     */
    fun release()
}
