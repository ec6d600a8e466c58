/*
 * Converts a native content-editing result into text blocks for the given page size, then emits
 * them to the collector as one map keyed by block id.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.command.ContentEditingCommand
import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.internal.jni.NativeContentEditingResult
import com.pspdfkit.utils.Size
import kotlinx.coroutines.flow.FlowCollector
import java.util.HashMap
import java.util.UUID

internal class TextBlockDetailsMapCollector(
    private val size: Size,
    private val result: NativeContentEditingResult,
) {
    suspend fun invokeWithCollector(ownerActivity: FlowCollector<HashMap<UUID, TextBlock>>) {
        val convertedResults = ContentEditingCommand.create(size).convert(result)
        val map = HashMap<UUID, TextBlock>()
        for (textBlock in convertedResults) {
            // A later block with a repeated id overwrites the earlier one, so each id maps to one
            // block. An empty conversion still emits an empty map.
            map[textBlock.id] = textBlock
        }
        ownerActivity.emit(map)
    }
}
