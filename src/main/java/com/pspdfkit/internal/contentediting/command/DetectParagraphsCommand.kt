/*
 * Defines the paragraph-detection command for one page, carrying only page index and size with no
 * input object.
 */
package com.pspdfkit.internal.contentediting.command

import com.pspdfkit.internal.jni.NativeContentEditingCommand
import com.pspdfkit.utils.Size

internal class DetectParagraphsCommand(pageIndex: Int, pageSize: Size) : ContentEditingCommand(pageIndex, pageSize) {

    override val command = NativeContentEditingCommand.DETECT_PARAGRAPHS
}
