/*
 * Keeps the bookmark list's UI state in a MutableStateFlow that is exposed read-only, and each
 * setter copies the state with one field changed. The page data provider built by bindDocument is
 * held outside the state and reaches it only when setBookmarks copies it in. So binding should
 * come before setting bookmarks. Binding and every drawable provider change resubscribe to the
 * registry, which pushes its current providers into that adapter.
 */
package com.pspdfkit.internal.bookmarks

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.utilities.threading.disposeAndClear
import com.pspdfkit.internal.views.adapters.bookmarks.BookmarkPageDataProvider
import com.pspdfkit.internal.views.drawables.DrawableProviderRegistry
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class BookmarkListViewModel : ViewModel() {
    private val drawableProviders = DrawableProviderRegistry<PdfDrawableProvider>()
    private var subscription: Disposable? = null
    /**
     * Not part of the state. Observers see it only after the next setBookmarks.
     */
    private var adapter: BookmarkPageDataProvider? = null

    private val state = MutableStateFlow(
        BookmarkListState()
    )
    val uiState: StateFlow<BookmarkListState>

    init {
        uiState = state.asStateFlow()
    }

    fun setBookmarks(bookmarks: List<Bookmark>) {
        state.update { it.copy(bookmarks = bookmarks, bookmarkMetadataResolver = adapter) }
    }

    /**
     * With a null document or configuration the adapter is dropped, but the state keeps its old
     * resolver until setBookmarks runs again.
     */
    fun bindDocument(context: Context, document: DocumentModel?, configuration: PdfConfiguration?) {
        if (document != null && configuration != null) {
            adapter = BookmarkPageDataProvider(document, context, configuration)
            subscribeToDrawables()
        } else {
            adapter = null
        }
    }

    fun setPageIndex(pageIndex: Int) {
        state.update { it.copy(currentPage = pageIndex) }
    }

    fun setThemeConfiguration(themeConfiguration: OutlineViewStyle) {
        state.update { it.copy(themeConfiguration = themeConfiguration) }
    }

    fun setShowPageLabels(showPageLabels: Boolean) {
        state.update { it.copy(showPageLabels = showPageLabels) }
    }

    fun setParentVisible(visible: Boolean) {
        state.update { it.copy(isParentVisible = visible) }
    }

    /**
     * This does nothing while no document is bound. The flag is not stored, so an adapter created
     * by a later bindDocument does not receive it.
     */
    fun setRedactionAnnotationPreviewEnabled(redactionAnnotationPreviewEnabled: Boolean) {
        adapter?.annotationsEnabled = redactionAnnotationPreviewEnabled
    }

    fun addDrawableProvider(drawableProvider: PdfDrawableProvider) {
        drawableProviders.addProvider(drawableProvider)
        subscribeToDrawables()
    }

    fun removeDrawableProvider(drawableProvider: PdfDrawableProvider) {
        drawableProviders.removeProvider(drawableProvider)
        subscribeToDrawables()
    }

    fun setAddButtonEnabled(addButtonEnabled: Boolean) {
        state.update { it.copy(addButtonEnabled = addButtonEnabled) }
    }

    fun setBookmarkRenamingEnabled(bookmarkRenamingEnabled: Boolean) {
        state.update { it.copy(bookmarkRenamingEnabled = bookmarkRenamingEnabled) }
    }

    fun setBookmarkEditingEnabled(bookmarkEditingEnabled: Boolean) {
        state.update { it.copy(bookmarkEditingEnabled = bookmarkEditingEnabled) }
    }

    fun addDirtyPage(pageIndex: Int) {
        // A new set, so the new state differs from the old one and the flow emits it.
        state.update { it.copy(dirtyPages = (it.dirtyPages + pageIndex).toMutableSet()) }
    }

    fun setAddedBookmark(bookmark: Bookmark) {
        state.update { it.copy(addedBookmark = bookmark) }
    }

    /** Passes the current drawable providers to the adapter once, replacing any earlier subscription. */
    private fun subscribeToDrawables() {
        // Drops the previous subscription before starting a new one, so at most one pending
        // delivery exists.
        subscription = disposeAndClear(subscription)
        // take(1) delivers a single emission. Later registry changes reach the adapter only
        // through the next add, remove or bind call.
        subscription = drawableProviders.observeAllProviders()
            .subscribeOn(Schedulers.io())
            .take(1)
            .subscribe { pdfDrawableProviders ->
                adapter?.drawableProviders = pdfDrawableProviders
            }
    }

    companion object {
        private val factory = object : ViewModelProvider.Factory {
            // Ignores modelClass and extras and builds a new BookmarkListViewModel, so the cast
            // holds only when that class is requested.
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return BookmarkListViewModel() as T
            }
        }

        /**
         * Returns the same shared factory instance on every call.
         */
        fun getViewModelFactory(): ViewModelProvider.Factory {
            return factory
        }
    }
}
