/*
 * Keeps the outline's annotation UI state in one MutableStateFlow and exposes it read-only as
 * scope. Each setter goes through update, which applies its copy atomically, so calls made at the
 * same time change only their own fields and none is lost. setAnnotations also sorts the items by
 * page and rebuilds the page headers before publishing them. The companion factory lets a
 * ViewModelProvider build instances.
 */
package com.pspdfkit.internal.annotations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.views.outline.annotations.OutlineAnnotationItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class AnnotationStateViewModel : ViewModel() {

    private val _state = MutableStateFlow(AnnotationUiState())
    val scope = _state.asStateFlow()

    fun setThemeConfiguration(themeConfiguration: OutlineViewStyle) {
        _state.update { currentState ->
            currentState.copy(themeConfiguration = themeConfiguration)
        }
    }

    fun setAnnotationListReorderingEnabled(annotationListReorderingEnabled: Boolean) {
        _state.update { currentState ->
            currentState.copy(annotationListReorderingEnabled = annotationListReorderingEnabled)
        }
    }

    fun updateConfiguration(document: DocumentModel?, configuration: PdfConfiguration?) {

        // Editing is allowed only when both arguments are non-null, and the && short-circuits, so
        // the license check runs only when both are present.
        val canEditAnnotations = configuration != null && document != null &&
            LicenseManager.getInstance().canEditAnnotations(configuration)
        _state.update { currentState ->
            currentState.copy(configuration = configuration, canEditAnnotations = canEditAnnotations)
        }
    }

    fun setAnnotationEditingEnabled(annotationEditingEnabled: Boolean) {
        _state.update { currentState ->
            currentState.copy(annotationEditingEnabled = annotationEditingEnabled)
        }
    }

    fun setAnnotations(annotations: List<OutlineAnnotationItem>, isLoadingAnnotations: Boolean) {
        // Starts with no page, since the new list replaces the items currently held in the state.
        val currentAnnotations = _state.value.annotations
        // Holds the page of the last header that was emitted, and because of the pageIndex > -1
        // check below, items with a negative page index get no header of their own.
        var pageIndexOfLastAnnotation = -1
        // Inserts a page header whenever the page index changes; incoming headers are dropped.
        val sortedAndFlatMappedAnnotations = annotations.sortedWith(AnnotationPageComparator()).fold(mutableListOf<OutlineAnnotationItem>()) { accumulator, outlineAnnotationItem ->
            if (outlineAnnotationItem !is OutlineAnnotationItem.PageIndexHeader) {
                val pageIndex = outlineAnnotationItem.pageIndex

                // Example: items on pages 2, 0, 2 are sorted to 0, 2, 2, and the stable sort keeps
                // the two page-2 items in their order, so the list becomes header 0, item, header
                // 2, item, item.
                if (pageIndex != pageIndexOfLastAnnotation && pageIndex > -1) {
                    accumulator.add(OutlineAnnotationItem.PageIndexHeader(pageIndex))
                    pageIndexOfLastAnnotation = pageIndex
                }

                accumulator.add(outlineAnnotationItem)
            }

            accumulator
        }

        // The list and the loading flag are published in one update, so collectors never see the
        // new list paired with the old flag.
        _state.update { currentState ->
            currentState.copy(
                annotations = sortedAndFlatMappedAnnotations,
                isLoadingAnnotations = isLoadingAnnotations,
            )
        }
    }

    fun setAnnotationListVisible(visible: Boolean) {
        _state.update { it.copy(annotationListVisible = visible) }
    }

    companion object {
        private val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Always builds an AnnotationStateViewModel, whatever modelClass is requested.
                return AnnotationStateViewModel() as T
            }
        }

        fun getFactory(): ViewModelProvider.Factory = factory
    }
}
