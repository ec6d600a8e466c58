package com.pspdfkit.internal.contentediting

import com.pspdfkit.internal.contentediting.models.ContentRefOptions
import com.pspdfkit.internal.contentediting.models.TextAlignment
import com.pspdfkit.internal.contentediting.models.TextBlock
import com.pspdfkit.internal.contentediting.models.TextStyle
import com.pspdfkit.internal.contentediting.models.TextStyle2

/**
 * Defines a set of methods available for text editing of the [TextBlock]s.
 */
interface TextEditingOperations {

    /**
     * Selects a cluster range of the provided [textBlock].
     * An empty range only sets the cursor to its start.
     *
     * @param clusterRange The cluster range to select.
     * @return The converted editing result.
     */
    fun setClusterRange(
        textBlock: TextBlock,
        clusterRange: ContentRefOptions
    ): ConvertedEditingResult<TextStyle2> = if (clusterRange.start == clusterRange.end) {
        // Equal start and end mean an empty range. Only the cursor is placed, and selection is
        // null, so cursor and selection are never passed together.
        setCursorSelection(textBlock, clusterRange.start, null)
    } else {
        // A non-empty range is sent as a selection with a null cursor, keeping the one-of-the-two
        // rule of setCursorSelection.
        setCursorSelection(textBlock, null, clusterRange)
    }

    /**
     * Sets the cursor position at [cursor].
     * With [selection] you can select text as well.
     *
     * IMPORTANT: Don't use both at once!
     *
     * @param cursor The cursor position to set.
     * @param selection The cluster range to select.
     * @return The converted editing result.
     */
    fun setCursorSelection(
        textBlock: TextBlock,
        cursor: Int?,
        selection: ContentRefOptions?
    ): ConvertedEditingResult<TextStyle2>

    /**
     * Selects the clusters between [startCluster] and [endCluster].
     *
     * @param startCluster The cluster index where the selection should start in the [textBlock].
     * @param endCluster The cluster index where the selection should end in the [textBlock].
     * @return The converted editing result.
     */
    fun selectClusters(
        textBlock: TextBlock,
        startCluster: Int,
        endCluster: Int,
    ): ConvertedEditingResult<TextStyle2>

    /**
     * Selects the clusters of the provided [textBlock] based on the text indices.
     *
     * @param startIndex The character index where the selection should start in the [textBlock].
     * @param endIndex The character index where the selection should end in the [textBlock].
     * @return The converted editing result.
     */
    fun selectTextClusters(
        textBlock: TextBlock,
        startIndex: Int,
        endIndex: Int,
    ): ConvertedEditingResult<TextStyle2> {
        // startIndex and endIndex are character indices. selectClusters expects cluster indices,
        // so both are mapped through getClusterIndex first.
        return selectClusters(
            textBlock,
            textBlock.getClusterIndex(startIndex),
            textBlock.getClusterIndex(endIndex)
        )
    }

    /**
     * Selects a range of the provided [textBlock] based on the text indices.
     * The text indices are converted to cluster indices before the cluster range is set.
     *
     * @param selStart The character index where the selection should start in the [textBlock].
     * @param selEnd The character index where the selection should end in the [textBlock].
     * @return The converted editing result.
     */
    fun selectRange(
        textBlock: TextBlock,
        selStart: Int,
        selEnd: Int
    ): ConvertedEditingResult<TextStyle2> {
        // Unlike selectTextClusters, this goes through setClusterRange. If both character indices
        // map to the same cluster, the range is empty and only the cursor is set.
        val clusterStart = textBlock.getClusterIndex(selStart)
        val clusterEnd = textBlock.getClusterIndex(selEnd)
        return setClusterRange(textBlock, ContentRefOptions(clusterStart, clusterEnd))
    }

    /**
     * Selects the cluster range between [startCluster] and [endCluster] and replaces the
     * selected text with the [text] value.
     *
     * @param text The text to replace the cluster range with.
     * @param startCluster The cluster index where the replacement should start in the [textBlock].
     * @param endCluster The cluster index where the replacement should end in the [textBlock].
     * @return The converted editing result.
     */
    fun replaceClusters(
        textBlock: TextBlock,
        text: String,
        startCluster: Int,
        endCluster: Int
    ): ConvertedEditingResult<TextStyle2> {
        // The range is selected first because insertText with no insertAt replaces the current
        // selection. An empty range (startCluster == endCluster) only places the cursor, so the
        // text is inserted without removing anything.
        val selectedRangeInfo = setClusterRange(
            textBlock,
            ContentRefOptions(startCluster, endCluster)
        ).convertedJSONResult
        // The block is updated with the selection's style before inserting, so insertText works on
        // the state just produced by the selection.
        textBlock.update(selectedRangeInfo)
        return insertText(textBlock, text)
    }

    /**
     * Replaces the provided [textBlock] range with the provided [text] based on the text indices.
     *
     * @param text The text to replace the range with.
     * @param startIndex The character index where the replacement should start in the [textBlock].
     * @param endIndex The character index where the replacement should end in the [textBlock].
     * @return The converted editing result.
     */
    fun replaceTextRangeByIndex(
        textBlock: TextBlock,
        text: String,
        startIndex: Int,
        endIndex: Int
    ): ConvertedEditingResult<TextStyle2> {
        // Character indices are converted to clusters here. replaceClusters and the native side
        // work in clusters only.
        return replaceClusters(
            textBlock,
            text,
            textBlock.getClusterIndex(startIndex),
            textBlock.getClusterIndex(endIndex)
        )
    }

    /**
     * Insert text at the current cursor position.
     * If the cursor contains a selection, the selection range will be replaced with this text.
     *
     * @param insertAt The cluster index where the text should be inserted, or null for the current cursor position.
     * @return The converted editing result.
     */
    fun insertText(
        textBlock: TextBlock,
        text: String,
        insertAt: Int? = null,
    ): ConvertedEditingResult<TextStyle2>

    /**
     * Inserts the provided [text] at the provided character index.
     *
     * @param text The text to be inserted.
     * @param insertAt The character index where the text should be inserted.
     * @return The converted editing result.
     */
    fun insertTextAt(
        textBlock: TextBlock,
        text: String,
        insertAt: Int
    ): ConvertedEditingResult<TextStyle2> {
        // insertAt is a character index, but insertText takes a cluster index, so it is mapped
        // first.
        val clusterIndex = textBlock.getClusterIndex(insertAt)
        return insertText(textBlock, text, clusterIndex)
    }

    /**
     * Sets the text alignment of the provided [textBlock] to [newAlignment].
     *
     * @param newAlignment The alignment to set.
     * @return The converted editing result.
     */
    fun setAlignment(
        textBlock: TextBlock,
        newAlignment: TextAlignment
    ): ConvertedEditingResult<TextStyle2>

    /**
     * Sets the scale factor of the provided [textBlock] to [newFactor].
     *
     * @param newFactor The scale factor to set.
     * @return The converted editing result.
     */
    fun setScaleFactor(
        textBlock: TextBlock,
        newFactor: Float?
    ): ConvertedEditingResult<TextStyle2>

    /**
     * Sets the text styles/attributes of the given [styleInfo] to [textBlock].
     *
     * @param styleInfo Text style/attributes to set.
     * @return The converted editing result.
     */
    fun setStyle(
        textBlock: TextBlock,
        styleInfo: TextStyle
    ): ConvertedEditingResult<TextStyle2>
}
