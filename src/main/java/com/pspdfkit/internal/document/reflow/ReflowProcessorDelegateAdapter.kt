package com.pspdfkit.internal.document.reflow

import com.pspdfkit.internal.jni.NativeReflowProcessorDelegate

/**
 * This class receives progress and cancellation callbacks from the JNI while reflow processing runs.
 *
 * @property listener Listener interface that will be informed of processing events.
 */
internal class ReflowProcessorDelegateAdapter(private val listener: ReflowProgressListener?) : NativeReflowProcessorDelegate() {
    /**
     * Without a listener, processing is never reported as canceled, and progress updates are
     * dropped.
     */
    override fun isCanceled(): Boolean {
        return listener?.isCanceled() ?: false
    }

    override fun progress(currentPage: Int, totalPages: Int) {
        listener?.progress(currentPage, totalPages)
    }
}
