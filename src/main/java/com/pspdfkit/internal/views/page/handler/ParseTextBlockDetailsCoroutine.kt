/*
 * Parses a native content-editing result into text blocks keyed by UUID and merges them into the
 * handler's details. The conversion runs on Dispatchers.Default.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.utils.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.util.UUID

internal class ParseTextBlockDetailsCoroutine(
    private val size: Size,
    private val result: NativeContentEditingResult,
    private val handler: ContentEditingModeHandler,
) {
    suspend fun invokeSuspend() {
        flow<HashMap<UUID, TextBlock>> {
            TextBlockDetailsMapCollector(size, result).invokeWithCollector(this)
        }
            .flowOn(Dispatchers.Default)
            .catch { error -> TextBlockDetailsErrorLogger(handler).invokeWithError(this, error) }
            .collect(TextBlockDetailsConsumer(handler))
    }
}
