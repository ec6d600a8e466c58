/*
 * Loads a document's annotations into a list of outline items and applies deletions, form resets
 * and reorderings back to the document. documentModel and configurationModel must be set first:
 * without a document loading and moving do nothing, and without a configuration removing and
 * swapping do nothing. Loading fetches each page's annotations on a background scheduler and adds
 * the results on the main thread. After loads and edits the Listener receives the current list and
 * a loading flag, which is true while pendingJob is non-null.
 */
package com.pspdfkit.internal.views.outline.annotations

import android.annotation.SuppressLint
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.WidgetAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.undo.annotations.AnnotationUndoManager
import com.pspdfkit.internal.utilities.AnnotationUtils
import com.pspdfkit.internal.utilities.threading.disposeAndClear
import com.pspdfkit.utils.PdfLog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.EnumSet
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Provides the annotation list items of a document and applies the changes made to them.
 */
internal class AnnotationListProvider(
    listedAnnotationTypes: EnumSet<AnnotationType>,
    private val listener: Listener,
    private val onEditRecordedListener: AnnotationUndoManager?
) {

    /**
     * Holds the running load subscription; it is set back to null when the load completes or is
     * cancelled, so its null-ness serves as the loading flag.
     */
    private var pendingJob: Disposable? = null
    private var document: DocumentModel? = null
    private var configuration: PdfConfiguration? = null

    /**
     * Filters annotations only while pages are fetched, so a change takes effect on the next
     * loadAnnotations.
     */
    var listedAnnotationTypes = listedAnnotationTypes
    /**
     * Copied into each item when it is built, so changing it later does not alter items already
     * loaded.
     */
    var isEditable: Boolean = true
    /**
     * Mutated from the main-thread load callbacks and from the editing methods, and handed to the
     * Listener after each change.
     */
    private val items: MutableList<OutlineAnnotationItem> = mutableListOf()

    /**
     * The document this provider is providing annotations for.
     */
    var documentModel: DocumentModel?
        get() = document
        set(value) {
            document = value
        }

    /**
     * The configuration with which the provider checks if annotations are modifiable.
     */
    var configurationModel: PdfConfiguration?
        get() = configuration
        set(value) {
            configuration = value
        }

    /**
     * Loads all items that need to be provided.
     */
    @SuppressLint("CheckResult")
    fun loadAnnotations() {
        // With no document there is nothing to load, and the current items are left untouched.
        val doc = document ?: return

        // Disposes any earlier load first, so its late results cannot be appended to the list
        // cleared next.
        pendingJob = pendingJob.disposeAndClear()
        items.clear()
        // Reports an empty, loading list straight away so listeners drop items from a previous
        // load.
        listener.onAnnotationsChanged(emptyList(), true)

        // Only the first pages of large documents are loaded into the list.
        if (doc.pageCount > MAX_PAGE_COUNT_FOR_LIST) {
            PdfLog.w("PSPDF.AnnotListProvider", "Only loading annotations from first $MAX_PAGE_COUNT_FOR_LIST pages into annotation list.")
        }

        // Pages are capped at MAX_PAGE_COUNT_FOR_LIST: a 5000-page document loads pages 0 to 1999,
        // and a 10-page document loads pages 0 to 9.
        pendingJob = Observable.range(0, min(doc.pageCount, MAX_PAGE_COUNT_FOR_LIST))
            .flatMapSingle { pageIndex -> fetchPageItems(doc, pageIndex) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onLoadFinished() }
            .filter { it.isNotEmpty() }
            .subscribe {
                // Each page's items are added as they arrive and reported with the loading flag
                // still true.
                items.addAll(it)
                listener.onAnnotationsChanged(items, true)
            }
    }

    /**
     * Loading is finished.
     */
    private fun onLoadFinished() {
        // The final report passes false, and clearing pendingJob makes later edits report that no
        // load is running.
        listener.onAnnotationsChanged(items, false)
        this.pendingJob = null
    }

    /**
     * Loads all annotations request for a certain page and transforms them into [OutlineAnnotationItem]s.
     */
    private fun fetchPageItems(document: PdfDocument, pageIndex: Int): Single<List<OutlineAnnotationItem>> {
        return document.annotationProvider
            .getAnnotationsAsync(pageIndex)
            .flatMapObservable {
                // The page's list is reversed in place, so a page's items appear in the reverse of
                // the order the provider returned them.
                it.reverse()
                Observable.fromIterable(it)
            }
            .filter { listedAnnotationTypes.contains(it.type) && AnnotationUtils.isListable(it) }
            .map {
                // A widget becomes a FormItem only when it has a form element; other widgets and
                // all other annotations become plain AnnotationItems.
                if (it is WidgetAnnotation) {
                    val formElement = it.formElement
                    if (formElement != null) {
                        OutlineAnnotationItem.FormItem(it, formElement, isEditable)
                    } else {
                        OutlineAnnotationItem.AnnotationItem(it, isEditable)
                    }
                } else {
                    OutlineAnnotationItem.AnnotationItem(it, isEditable)
                }
            }
            .toList()
    }

    /**
     * Removes all deletable items: form fields are reset and annotations are removed from the document.
     */
    @SuppressLint("CheckResult")
    fun removeAllItems() {
        // Deletability depends on the configuration, so without one nothing is removed.
        val config = configuration ?: return
        val removableItems = items.filter { it.isDeletable(config) }
        val formItems = removableItems.filterIsInstance<OutlineAnnotationItem.FormItem>()
        val annotationItems = removableItems.filterIsInstance<OutlineAnnotationItem.AnnotationItem>()

        // The document is changed on a background coroutine, while the list below is updated at
        // once without waiting for that work.
        CoroutineScope(Dispatchers.Default).launch {
            formItems.forEach { resetFormField(it) }
            document?.annotationProvider?.run {
                // All annotation removals run inside this one block, together with the undo
                // manager given to the constructor.
                removeAnnotationsFromPage(onEditRecordedListener) {
                    annotationItems.forEach { removeAnnotationFromPage(it.annotation) }
                }
            }
        }

        items.removeAll(removableItems)
        // The flag tells listeners whether a load is still adding items after this removal.
        listener.onAnnotationsChanged(items, pendingJob != null)
    }

    /**
     * Cancels loading all annotations from the document.
     */
    fun cancelLoading() {
        // Stops further pages from arriving; items loaded so far stay in the list and are reported
        // as complete.
        pendingJob = pendingJob.disposeAndClear()
        listener.onAnnotationsChanged(items, false)
    }

    /**
     * Swap two list items.
     * NOTE: The list order is always changed; the PDF z-index is only changed when both involved items hold an annotation.
     */
    fun swapItems(annotation: OutlineAnnotationItem, destinationAnnotation: OutlineAnnotationItem, moveDirection: Int) {
        // With no configuration the call returns silently and neither the list nor the document
        // changes.
        configuration?.let { configuration ->
            if (!annotation.isReorderable(configuration)) {
                throw IllegalStateException("Annotations can't be reordered.")
            }
            // Only these two item kinds may be moved; any other kind throws.
            if (annotation is OutlineAnnotationItem.AnnotationItem || annotation is OutlineAnnotationItem.FormItem) {
                moveItem(annotation, destinationAnnotation, moveDirection)
            } else {
                throw IllegalStateException("Only list items that are annotations can be swapped.")
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun moveItem(annotationItem: OutlineAnnotationItem, destinationAnnotationItem: OutlineAnnotationItem, moveDirection: Int) {
        val doc = document ?: return

        val index1 = items.indexOf(annotationItem)
        val index2 = items.indexOf(destinationAnnotationItem)

        val annotation = annotationItem.annotation
        // The z-index is taken from the destination item itself.
        val destinationAnnotation = destinationAnnotationItem.annotation

        if (annotation != null && destinationAnnotation != null) {
            // Reads the destination's z-index and then moves the annotation there, without
            // waiting; the list is reordered before this finishes.
            doc.annotationProvider.getZIndexAsync(destinationAnnotation)
                .flatMapCompletable { zIndex: Int ->
                    doc.annotationProvider
                        .moveAnnotationAsync(annotation, zIndex)
                }.subscribe()
        }

        // Move item in list view.
        if (index1 < index2) {
            // Moves the item by adjacent swaps: from index 1 to 4 it swaps (1,2), (2,3) and (3,4),
            // so items 2 to 4 shift up by one.
            for (i in index1 until index2) {
                Collections.swap(items, i, i + 1)
            }
        } else {
            // Moving back from index 4 to 1 swaps (4,3), (3,2) and (2,1), so items 1 to 3 shift
            // down by one.
            for (i in index1 downTo index2 + 1) {
                Collections.swap(items, i, i - 1)
            }
        }
        listener.onAnnotationsChanged(items, false)
    }

    /**
     * Detaches a list item.
     */
    fun removeItem(item: OutlineAnnotationItem) {
        // The listener is notified even when the item is not deletable and stays in the list.
        detachItem(item)
        listener.onAnnotationsChanged(items, pendingJob != null)
    }

    private fun detachItem(item: OutlineAnnotationItem) {
        // Only items that may be deleted are detached.
        configuration?.let { config ->
            if (!item.isDeletable(config)) return

            // Items of any other kind return here and stay in the list.
            when (item) {
                is OutlineAnnotationItem.AnnotationItem -> detachAnnotation(item)
                is OutlineAnnotationItem.FormItem -> resetFormField(item)
                else -> return
            }

            // Remove the item from the list.
            items.remove(item)
        }
    }

    private fun detachAnnotation(annotation: OutlineAnnotationItem.AnnotationItem) {
        this.document?.annotationProvider?.removeAnnotationFromPage(annotation.annotation)
    }

    private fun resetFormField(formElement: OutlineAnnotationItem.FormItem) {
        // A form item is not removed from the document; its field is reset instead.
        formElement.formElement.formField.reset()
    }

    /**
     * Delegates all changes made to the group of annotations.
     */
    interface Listener {
        fun onAnnotationsChanged(annotations: List<OutlineAnnotationItem>, isLoadingAnnotations: Boolean)
    }

    companion object {
        /**
         * Upper limit on the number of pages whose annotations are loaded into the list.
         */
        private const val MAX_PAGE_COUNT_FOR_LIST = 2000
    }
}
