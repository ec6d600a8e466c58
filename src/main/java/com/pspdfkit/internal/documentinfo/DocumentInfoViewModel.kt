/*
 * Backs the document-info screen: loadDocument stores the document model and builds its sections,
 * and each change is published as a new immutable state through viewState. toggleEditingMode
 * either enters editing, or on leaving writes each edited item back into the document's metadata
 * and page binding and starts an asynchronous save. Registered mode-change listeners can veto
 * either transition, and save listeners are told when a save coroutine completes. After leaving is
 * requested, the editing flag is cleared only when saving ends, throws, or is refused for a
 * read-only document, so the UI stays in editing mode while a save runs.
 */
package com.pspdfkit.internal.documentinfo

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.document.PageBinding
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoItem
import com.pspdfkit.internal.ui.documentinfo.PageBindingDocumentInfoItem
import com.pspdfkit.internal.utilities.ListenerCollection
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewModeChangeListener
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewSaveListener
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class DocumentInfoViewModel : ViewModel() {

    /**
     * Set by loadDocument; while null, edited items are not applied and no save is launched.
     */
    private var pdfDocument: DocumentModel? = null

    private val state = MutableStateFlow(DocumentInfoState())
    val viewState: StateFlow<DocumentInfoState> = state.asStateFlow()

    private val modeChangeListeners = ListenerCollection<OnDocumentInfoViewModeChangeListener>()
    private val saveListeners = ListenerCollection<OnDocumentInfoViewSaveListener>()

    fun addOnModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.add(listener)
    }

    fun removeOnModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        modeChangeListeners.remove(listener)
    }

    fun addOnSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.add(listener)
    }

    fun removeOnSaveListener(listener: OnDocumentInfoViewSaveListener) {
        saveListeners.remove(listener)
    }

    /**
     * Applying and saving rely on the stored document, so this must run before editing. Sections
     * are rebuilt on each call, while the theme and editing flag are kept.
     */
    fun loadDocument(context: Context, document: DocumentModel) {
        pdfDocument = document

        state.update {
            it.copy(
                isReadOnly = document.isReadOnly,
                items = createDocumentInfoSections(context, document),
            )
        }
    }

    fun resetState() {
        state.value = DocumentInfoState()
    }

    /**
     * Also clears the save-failure flag, so a stale error is not shown after a theme change.
     */
    fun applyThemeConfiguration(themeConfiguration: OutlineViewStyle) {
        state.update { it.copy(themeConfiguration = themeConfiguration, savedFailed = false) }
    }

    fun toggleEditingMode(context: Context) {
        // The first listener returning true cancels the transition; later listeners are not asked
        // and the state stays unchanged.
        if (state.value.isInEditingMode) {
            for (listener in modeChangeListeners) {
                if (listener.onDocumentInfoViewEditingModeExit()) {
                    return
                }
            }

            // Edited values are copied into the document model first, because saveChanges only
            // persists what the model already holds.
            state.value.items.forEach {
                it.items.forEach { infoItem ->
                    applyInfoItem(context, infoItem)
                }
            }
            saveChanges()
        } else {
            for (listener in modeChangeListeners) {
                if (listener.onDocumentInfoViewEditingModeEnter()) {
                    return
                }
            }

            state.update {
                it.copy(
                    isInEditingMode = true,
                    savedFailed = false,
                )
            }
        }
    }

    private fun applyInfoItem(context: Context, infoItem: DocumentInfoItem) {
        val metadata = pdfDocument?.pdfMetadata ?: return

        when (infoItem.type) {
            DocumentInfoItem.Type.TITLE -> metadata.title = infoItem.getLabelValue(context)
            DocumentInfoItem.Type.AUTHOR -> metadata.author = infoItem.getLabelValue(context)
            DocumentInfoItem.Type.SUBJECT -> metadata.subject = infoItem.getLabelValue(context)
            DocumentInfoItem.Type.KEYWORDS -> {
                // A comma must be followed by whitespace to split, so "a,b" stays one keyword. "a,
                // b, , " splits to [a, b, "", ""], lastIndex is 1 and [a, b] is kept, while an
                // empty label yields an empty list.
                val keywords = infoItem.getLabelValue(context).split(",\\s".toRegex())
                // Retain only the slice up until the last non-empty value
                val lastIndex = keywords.indexOfLast { it.isNotEmpty() }
                val keywordsUntilLastNonEmpty = if (lastIndex >= 0) keywords.take(lastIndex + 1) else listOf()
                metadata.keywords = keywordsUntilLastNonEmpty
            }
            DocumentInfoItem.Type.PAGE_BINDING -> {
                val pageBindingItem = infoItem as PageBindingDocumentInfoItem
                // UNKNOWN is not written, so the document keeps its current binding.
                if (pageBindingItem.pageBinding != PageBinding.UNKNOWN) {
                    pdfDocument?.pageBinding = pageBindingItem.pageBinding
                }
            }
            else -> {}
        }
    }

    private fun saveChanges() {
        // Read-only documents are never saved: editing ends at once and the failure flag is
        // raised.
        if (state.value.isReadOnly) {
            state.update { it.copy(isInEditingMode = false, savedFailed = true) }
            Log.w("PSPDF.DocumentInfoVM", "Trying to save readonly document from DocumentInfo screen.")
        } else {
            val document = pdfDocument ?: return
            viewModelScope.launch(SaveExceptionHandler()) {
                // Listeners run after saveIfModified returns, whatever its result; savedFailed
                // then mirrors that result.
                val saved = document.saveIfModified()

                saveListeners.forEach { listener ->
                    listener.onDocumentInfoChangesSaved(document)
                }

                state.update {
                    it.copy(
                        isInEditingMode = false,
                        savedFailed = !saved,
                    )
                }
            }
        }
    }

    /**
     * Installed on the save coroutine so that a throwing save still ends editing and flags failure
     * rather than leaving the screen in editing mode.
     */
    private inner class SaveExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.w("PSPDF.DocumentInfoVM", "Couldn't save document.", exception)
            state.update {
                it.copy(
                    isInEditingMode = false,
                    savedFailed = true,
                )
            }
        }
    }

    companion object {
        /**
         * Ignores the requested class and always builds a new DocumentInfoViewModel, so it only
         * suits requests for this type.
         */
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return DocumentInfoViewModel() as T
            }
        }
    }
}
