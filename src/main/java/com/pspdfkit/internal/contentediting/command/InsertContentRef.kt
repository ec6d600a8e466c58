/*
 * Builds the command that inserts a content reference: the target text block's id and external
 * control state, plus a reference to a span of a source block and an optional cursor, go into a
 * serializable Input, paired with its generated serializer and the native command constant.
 */
package com.pspdfkit.internal.contentediting.command

import com.pspdfkit.internal.contentediting.customserializer.UuidSerializer
import com.pspdfkit.internal.contentediting.models.ContentRef
import com.pspdfkit.internal.contentediting.models.ContentRefOptions
import com.pspdfkit.internal.contentediting.models.ExternalControlState
import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.internal.jni.NativeContentEditingCommand
import com.pspdfkit.utils.Size
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

internal class InsertContentRef(
    destTextBlock: TextBlock,
    size: Size,
    cursor: Int?,
    srcTextBlockId: UUID,
    startIndex: Int,
    endIndex: ContentRefOptions?,
) :
    InputContentEditingCommand<InsertContentRef.Input>(destTextBlock, size) {
    /**
     * Cursor defaults to null, so it may be left out when no caret position is given.
     */
    @Serializable
    class Input(
        @Serializable(with = UuidSerializer::class)
        val textBlockId: UUID,
        val externalControlState: ExternalControlState,
        val contentRef: ContentRef,
        val cursor: Int? = null,
    )

    override val serializer = Input.serializer()

    /**
     * The id and control state come from destTextBlock, while the ContentRef names srcTextBlockId,
     * so the source and target blocks can differ.
     */
    override val input = Input(destTextBlock.id,
        destTextBlock.externalControlState,
        ContentRef(srcTextBlockId, startIndex, endIndex),
        cursor)

    override val command = NativeContentEditingCommand.INSERT_CONTENT_REF
}
