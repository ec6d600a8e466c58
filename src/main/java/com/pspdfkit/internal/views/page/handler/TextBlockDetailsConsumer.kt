/*
 * Stores each emitted map of parsed text blocks on the handler by merging it with the details the
 * handler already holds.
 */
package com.pspdfkit.internal.views.page.handler

import com.pspdfkit.internal.contentediting.models.TextBlock
import kotlinx.coroutines.flow.FlowCollector
import java.util.HashMap
import java.util.UUID

internal class TextBlockDetailsConsumer(
    private val handler: ContentEditingModeHandler,
) : FlowCollector<HashMap<UUID, TextBlock>> {
    /**
     * Example: new {A: a2, B: b} merged with existing {A: a1} gives {A: a1, B: b}.
     */
    fun storeTextBlockDetails(onNext: HashMap<UUID, TextBlock>) {
        // Already known details take precedence over the newly parsed ones.
        handler.textBlockDetails = onNext + handler.textBlockDetails
    }

    override suspend fun emit(value: HashMap<UUID, TextBlock>) {
        storeTextBlockDetails(value)
    }
}
