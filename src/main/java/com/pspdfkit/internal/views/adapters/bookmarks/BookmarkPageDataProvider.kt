/*
 * Supplies a bookmark list with a title, a page text preview and a page thumbnail for each
 * bookmark, all looked up by the bookmark's page index. A bookmark without a page index gets null
 * or an early return. loadPageText cleans the page text and caches it in pageTexts, so
 * getPageLabel returns null for a page until that load has run. Thumbnails are scaled to fit the
 * requested size and use the theme render configuration, excluded annotation types, registered
 * drawables and annotations flag as they stand when rendering runs.
 */
package com.pspdfkit.internal.views.adapters.bookmarks

import android.content.Context
import android.util.SparseArray
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.rendering.PageRenderConfiguration
import com.pspdfkit.internal.bookmarks.BookmarkThumbnailProvider
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.rendering.PageRenderer
import com.pspdfkit.internal.rendering.options.PageRenderOptions
import com.pspdfkit.internal.utilities.ThemeConfigurationUtils
import com.pspdfkit.ui.drawable.PdfDrawable
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import com.pspdfkit.utils.Size
import io.reactivex.rxjava3.core.l_2
import io.reactivex.rxjava3.core.p_2

internal class BookmarkPageDataProvider(
    private val pdfDocument: DocumentModel,
    private val context: Context,
    configuration: PdfConfiguration,
) : BookmarkThumbnailProvider {

    private val renderConfiguration: PageRenderConfiguration =
        ThemeConfigurationUtils.getPageRenderConfiguration(configuration, pdfDocument)
    private val excludedAnnotationTypes: ArrayList<AnnotationType> = configuration.excludedAnnotationTypes
    /**
     * Read on each thumbnail render, so a change affects only thumbnails rendered afterwards.
     */
    private var annotationsEnabled = false
    private val drawableProviders = mutableListOf<PdfDrawableProvider>()
    /**
     * Holds the cleaned page text for each page index; extractPageText writes it and getPageLabel
     * reads it, and reloading a page overwrites its entry.
     */
    private val pageTexts: SparseArray<String?> = SparseArray()
    /**
     * Incremented by both setters each time annotation visibility or the drawable providers
     * change.
     */
    private var changeCount = 0

    fun setAnnotationsEnabled(value: Boolean) {
        annotationsEnabled = value
        changeCount++
    }

    override fun getTitle(bookmark: Bookmark): String? {
        val pageIndex = bookmark.pageIndex?.toInt() ?: return null
        return pdfDocument.getPageLabel(pageIndex, false)
    }

    override fun getPageLabel(bookmark: Bookmark): String? {
        val pageIndex = bookmark.pageIndex?.toInt() ?: return null
        return pageTexts[pageIndex]
    }

    fun setDrawableProviders(drawableProviders: List<PdfDrawableProvider>) {
        // Clearing first makes the call replace the providers rather than add to them, so an empty
        // list removes them all.
        this.drawableProviders.clear()
        this.drawableProviders.addAll(drawableProviders)
        changeCount++
    }

    override fun loadPageText(bookmark: Bookmark): l_2 = l_2.p { extractPageText(bookmark, this) }

    private fun extractPageText(bookmark: Bookmark, provider: BookmarkPageDataProvider): String? {
        val pageIndex = bookmark.pageIndex?.toInt() ?: return null
        // Newlines become bullets before carriage returns are dropped, so "a\r\nb" turns into "a •
        // b". The double-space pass runs once, so four spaces end up as two.
        val pageText =
            provider.pdfDocument.getPageText(pageIndex).replace("\n", " • ").replace("\r", "").replace("  ", " ")
        provider.pageTexts.put(pageIndex, pageText)
        return pageText
    }

    override fun getThumbnail(bookmark: Bookmark, thumbnailSize: Size): l_2 = l_2.f {
        renderThumbnail(
            bookmark,
            this,
            thumbnailSize
        )
    }

    private fun renderThumbnail(bookmark: Bookmark, provider: BookmarkPageDataProvider, size: Size): p_2 {
        val pageIndex = bookmark.pageIndex?.toInt() ?: return l_2.i()
        val pageSize = provider.pdfDocument.getPageSize(pageIndex)
        // The smaller ratio fits the whole page inside the box and keeps its aspect ratio: a
        // 600x800 page in a 100x200 box gives min(0.167, 0.25), which is 100x133 pixels after
        // truncation.
        val targetScale = minOf(size.width / pageSize.width, size.height / pageSize.height)
        val renderOptions =
            PageRenderOptions.create(provider.pdfDocument.getNativeDocument(), pageIndex,
                android.util.Size((pageSize.width * targetScale).toInt(), (pageSize.height * targetScale).toInt()),
                provider.renderConfiguration)
                .copy(
                    priority = 10,
                    formHighlightColor = 0,
                    excludedAnnotationTypes = provider.excludedAnnotationTypes,
                    drawables = provider.collectDrawables(provider.context, pageIndex),
                    annotationsEnabled = provider.annotationsEnabled
                )

        return PageRenderer.renderPage(renderOptions).Q()
    }

    /**
     * Collects pdf drawables to render from attached providers.
     */
    private fun collectDrawables(context: Context, position: Int): List<PdfDrawable> {
        // Providers are asked in registration order, and null or empty lists are skipped, so the
        // result may be empty.
        val drawables = mutableListOf<PdfDrawable>()
        for (drawablesProvider in drawableProviders) {
            val pageDrawables = drawablesProvider.getDrawablesForPage(context, pdfDocument, position)
            if (pageDrawables?.isNotEmpty() == true) {
                drawables.addAll(pageDrawables)
            }
        }
        return drawables
    }
}
