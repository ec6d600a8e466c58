package com.pspdfkit.internal.ui.thumbnail

import androidx.annotation.IntRange
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.configuration.theming.ThumbnailBarThemeConfiguration
import com.pspdfkit.internal.utilities.MathUtils
import com.pspdfkit.utils.Size
import kotlin.math.ceil

internal class ThumbnailBarLayout(private val document: PdfDocument) {
    private var thumbnailPaddingPx = 0
    private var useDoublePageMode = false
    private var isRTLMode = false
    private var firstPageSingle = false
    private var availableSpace = 0

    /**
     * Cache of computed thumbnail sizes, keyed by page index.
     */
    private val thumbnailSizeCache: MutableMap<Int, Size> = mutableMapOf()

    /**
     * The actual layout positions of the thumbnails that fit into the available space.
     */
    private val thumbnailPositions = mutableListOf<ThumbnailPosition>()
    /**
     * Set only in setup; sizing and layout fail before setup has run.
     */
    private lateinit var thumbnailBarThemeConfiguration: ThumbnailBarThemeConfiguration

    /**
     * Sets the configuration for the thumbnail layout.
     */
    fun setup(
        thumbnailPaddingPx: Int,
        useDoublePageMode: Boolean,
        isRTLMode: Boolean,
        firstPageSingle: Boolean,
        thumbnailBarThemeConfiguration: ThumbnailBarThemeConfiguration,
    ) {
        this.thumbnailPaddingPx = thumbnailPaddingPx
        this.useDoublePageMode = useDoublePageMode
        this.isRTLMode = isRTLMode
        this.firstPageSingle = firstPageSingle
        this.thumbnailBarThemeConfiguration = thumbnailBarThemeConfiguration
        // Cached sizes depend on the theme configuration, so they are dropped whenever it may
        // change.
        thumbnailSizeCache.clear()
    }

    /**
     * Dynamically calculates how many thumbnails can be displayed based on the amount of available space.
     * The count is at most the smaller of [THUMBNAILS_COUNT_MAX] and the document's page count.
     */
    fun updateAvailableSpace(amountOfAvailableSpace: Int) {
        // Only a change in space triggers a relayout; setup alone leaves the current positions
        // unchanged.
        if (amountOfAvailableSpace == availableSpace) {
            return
        }
        availableSpace = amountOfAvailableSpace
        if (useDoublePageMode) {
            computeDoublePageLayout()
        } else {
            computeSinglePageLayout()
        }
    }

    private fun computeSinglePageLayout() {
        val thumbnailsMaxCount = minOf(THUMBNAILS_COUNT_MAX, document.pageCount)
        var thumbnailCount = maxOf(1, thumbnailsMaxCount / 2)

        // We're going to try displaying from 1 to thumbnailsMaxCount thumbnails and see which one fits best.

        var currentPosition: Int
        val tmpPositions = mutableListOf<ThumbnailPosition>()
        val correctPositions = mutableListOf<ThumbnailPosition>()

        // The search starts at half the maximum count and grows while the row fits. After a fit,
        // the first overflow stops it. On overflow with no fit yet, it shrinks instead. If even
        // one thumbnail overflows, the count reaches 0 and no positions are kept.
        do {
            tmpPositions.clear()
            currentPosition = 0

            val pageIndices = pickEvenlySpacedPages(document.pageCount, thumbnailCount).let {
                if (isRTLMode) it.reversed() else it
            }
            pageIndices.forEach { pageIndex ->
                val thumbnailSize = getThumbnailSize(pageIndex)
                tmpPositions.add(ThumbnailPosition(pageIndex, currentPosition, thumbnailSize))
                currentPosition += thumbnailSize.width.toInt() + thumbnailPaddingPx
            }

            // currentPosition includes one padding after the last thumbnail. Example: three 50 px
            // thumbnails with 10 px padding end at 180 but occupy 170.
            val freeSpaceLeft = availableSpace - (currentPosition - thumbnailPaddingPx)
            if (freeSpaceLeft < 0) {
                if (correctPositions.isNotEmpty()) {
                    // We have successfully found the correct layout.
                    break
                } else {
                    // We have failed to find a correct layout, so let's try to reduce the thumbnail count.
                    thumbnailCount--
                }
            } else {
                // We have successfully found a correct layout, but let's try increasing the thumbnail count.
                correctPositions.clear()
                correctPositions.addAll(tmpPositions)
                thumbnailCount++
            }
        } while (thumbnailCount in 1..thumbnailsMaxCount)

        // Update final layout positions with actual sizes.
        thumbnailPositions.clear()
        thumbnailPositions.addAll(correctPositions)
    }

    private fun computeDoublePageLayout() {
        val thumbnailsMaxCount = minOf(THUMBNAILS_COUNT_MAX, document.pageCount)
        var thumbnailCount = maxOf(1, thumbnailsMaxCount / 2)

        // We're going to try displaying from 1 to thumbnailsMaxCount thumbnails and see which one fits best.

        var currentPosition: Int
        val tmpPositions = mutableListOf<ThumbnailPosition>()
        val correctPositions = mutableListOf<ThumbnailPosition>()

        do {
            tmpPositions.clear()
            currentPosition = 0

            val pageIndices = pickPagesWithFirstSingle(document.pageCount, thumbnailCount, firstPageSingle).let {
                if (isRTLMode) it.reversed() else it
            }
            // Padding follows every second thumbnail so the pages of a spread touch; starting true
            // puts padding right after a leading single page or the first page of a spread.
            var isFirstLayout = if (isRTLMode && pageIndices.isNotEmpty()) {
                (pageIndices.first() + if (firstPageSingle) 1 else 0) % 2 == 0
            } else {
                firstPageSingle
            }
            pageIndices.forEach { pageIndex ->
                val thumbnailSize = getThumbnailSize(pageIndex)
                tmpPositions.add(ThumbnailPosition(pageIndex, currentPosition, thumbnailSize))

                currentPosition += thumbnailSize.width.toInt()
                currentPosition += if (isFirstLayout) thumbnailPaddingPx else 0
                isFirstLayout = !isFirstLayout
            }

            // Padding after the last thumbnail takes no space, so it is removed. Example: single
            // first page, three 50 px thumbnails, 10 px padding: 50 + 10 + 50 + 50 + 10 = 170
            // becomes 160.
            currentPosition -= if (isFirstLayout) 0 else thumbnailPaddingPx
            val freeSpaceLeft = availableSpace - currentPosition
            if (freeSpaceLeft < 0) {
                if (correctPositions.isNotEmpty()) {
                    // We have successfully found the correct layout.
                    break
                } else {
                    // We have failed to find a correct layout, so let's try to reduce the thumbnail count.
                    thumbnailCount--
                }
            } else {
                // We have successfully found a correct layout, but let's try increasing the thumbnail count.
                correctPositions.clear()
                correctPositions.addAll(tmpPositions)
                thumbnailCount++
            }
        } while (thumbnailCount in 1..thumbnailsMaxCount)

        // Update final layout positions with actual sizes.
        thumbnailPositions.clear()
        thumbnailPositions.addAll(correctPositions)
    }

    fun getThumbnailSize(@IntRange(from = 0) pageIndex: Int): Size {
        if (pageIndex !in thumbnailSizeCache) {
            if (thumbnailBarThemeConfiguration.isUseThumbnailPageSize) {
                val pageInfo = document.getPageSize(pageIndex)
                // Width follows the page aspect ratio at the fixed bar height. Example: a 600 x
                // 800 page with heightPx 100 gives 75 x 100.
                val aspectRatio = pageInfo.width / pageInfo.height
                thumbnailSizeCache[pageIndex] = Size(
                    thumbnailBarThemeConfiguration.heightPx * aspectRatio,
                    thumbnailBarThemeConfiguration.heightPx.toFloat(),
                )
            } else {
                thumbnailSizeCache[pageIndex] = Size(
                    thumbnailBarThemeConfiguration.defaultWidthPx.toFloat(),
                    thumbnailBarThemeConfiguration.heightPx.toFloat(),
                )
            }
        }
        return thumbnailSizeCache.getValue(pageIndex)
    }

    /**
     * Returns the backing list itself; its contents are replaced on the next relayout.
     */
    fun getThumbnailPositions(): List<ThumbnailPosition> = thumbnailPositions

    fun getThumbnailPageIndices(): List<Int> = thumbnailPositions.map { it.pageIndex }

    companion object {
        private const val THUMBNAILS_COUNT_MAX = 25

        fun pickEvenlySpacedPages(documentPageCount: Int, maxThumbnails: Int): List<Int> {
            if (maxThumbnails == 0 || documentPageCount == 0) {
                return emptyList()
            }

            val result = ArrayList<Int>(maxThumbnails)

            if (documentPageCount <= maxThumbnails) {
                // If we have enough thumbnails available to show each page, show them all.
                for (pageIndex in 0 until documentPageCount) {
                    result.add(pageIndex)
                }
                return result
            }
            if (maxThumbnails == 1) {
                result.add(0)
                return result
            }
            // Example: 10 pages, 4 thumbnails: factor 3 gives 0, 3, 6, and the last page 9 is
            // appended.
            val factor = (documentPageCount - 1).toFloat() / (maxThumbnails - 1)

            // First index is always included.
            for (i in 0 until maxThumbnails - 1) {
                val page = ceil((i * factor).toDouble()).toInt()
                result.add(MathUtils.clamp(page, 0, documentPageCount - 1))
            }
            // Last index is always included.
            val lastPage = documentPageCount - 1
            if (!(result.contains(lastPage))) {
                result.add(lastPage)
            }
            return result
        }

        fun pickPagesWithFirstSingle(documentPageCount: Int, maxThumbnails: Int, firstPageSingle: Boolean): List<Int> {
            if (maxThumbnails == 0 || documentPageCount == 0) {
                return emptyList()
            }

            val result = ArrayList<Int>(maxThumbnails)

            // Always add the first page.
            result.add(0)

            var thumbnailCount = if (firstPageSingle) {
                1
            } else {
                if (documentPageCount > 1) {
                    result.add(1)
                    2
                } else {
                    1
                }
            }

            if (maxThumbnails < thumbnailCount) {
                // Returns nothing when not even the leading page or pair fits.
                return emptyList() // Not enough space for the required thumbnails.
            }

            // With a single first page, an even page count leaves the last page unpaired; without
            // it, an odd count does. Example: firstPageSingle with 10 pages gives 0, pairs 1-2 to
            // 7-8, then 9 alone.
            val isEvenPhysicalLayout = documentPageCount % 2 == (if (firstPageSingle) 1 else 0)
            val endPageSingle = !isEvenPhysicalLayout

            val pageIndexToEnsureLastIsDisplayed = documentPageCount - if (endPageSingle) 1 else 2

            // Always add the last pages if necessary and if we have enough space.
            if (pageIndexToEnsureLastIsDisplayed > result.last()) {
                // Check if there is space for the last pages
                if (maxThumbnails < thumbnailCount + if (endPageSingle) 1 else 2) {
                    // Too little room for the last page or pair, so only the leading ones are
                    // returned.
                    return result // Can't add any more pages.
                } else {
                    result.add(pageIndexToEnsureLastIsDisplayed)
                    thumbnailCount += 1
                    if (!endPageSingle) {
                        result.add(pageIndexToEnsureLastIsDisplayed + 1)
                        thumbnailCount += 1
                    }
                }
            }

            // Calculate how many pairs of middle pages need to be displayed.
            var remainingThumbnails = maxThumbnails - thumbnailCount
            if (remainingThumbnails % 2 == 1) {
                // Middle pages come in pairs, so an odd spare slot stays unused.
                remainingThumbnails -= 1 // Ensure we add pairs of pages
            }
            if (remainingThumbnails == 0) {
                return result
            }

            // Calculate the step increment to fill the remaining space with pairs of pages.
            val step = (documentPageCount * 2).toFloat() / (thumbnailCount + remainingThumbnails)
            var currentIndex = 0f

            // Add pairs of pages not yet present to fill the remaining spots.
            while (true) {
                currentIndex += step
                val pageIndex = ceil(currentIndex.toDouble()).toInt().let {
                    // Pairs start on the first page of a spread.
                    if ((it % 2 == 1) == firstPageSingle) it else it - 1
                }
                // The loop ends because currentIndex grows by a positive step until it passes the
                // last page.
                if (pageIndex >= documentPageCount) break

                if (pageIndex !in result && (pageIndex + 1) !in result) {
                    result.add(pageIndex)
                    result.add(pageIndex + 1)
                    thumbnailCount += 2
                    if (thumbnailCount >= maxThumbnails) break
                }
            }

            // Last pages were added before the middle pairs, so sorting restores page order.
            result.sort() // Sort the result to keep pages in order.
            return result
        }
    }
}
