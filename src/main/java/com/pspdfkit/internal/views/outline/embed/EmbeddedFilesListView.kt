/*
 * Shows a document's embedded files as a tab of the outline view, drawing a Compose list from the
 * state of an activity-scoped view model. setDocument asks the view model to load the files,
 * applyThemeConfiguration pushes the theme, and each new state recomposes the list. Taps go back
 * to the listener given at construction.
 */
package com.pspdfkit.internal.views.outline.embed

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelLazy
import com.pspdfkit.R
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.files.EmbeddedFile
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.ui.composables.ComposeViewUtil
import com.pspdfkit.internal.utilities.ResourceStringUtils
import com.pspdfkit.internal.views.outline.OutlineTabView
import com.pspdfkit.internal.views.outline.OutlineTabView.OnItemTappedListener

internal class EmbeddedFilesListView(context: Context, private val onItemTappedListener: OnItemTappedListener<EmbeddedFile>) : OutlineTabView<EmbeddedFile?>(context) {
    /**
     * The context must be a ComponentActivity or construction throws. The view model lives in the
     * activity's store, so it outlasts this view and is shared by every instance built in that
     * activity.
     */
    private val viewModelLazy = (context as ComponentActivity).let { activity ->
        ViewModelLazy(
            viewModelClass = EmbeddedFilesViewModel::class,
            storeProducer = { activity.viewModelStore },
            factoryProducer = ::createViewModelFactory,
            extrasProducer = { activity.defaultViewModelCreationExtras },
        )
    }

    private val viewModel: EmbeddedFilesViewModel by viewModelLazy

    init {
        val composeView = ComposeViewUtil.createComposeView(context)
        composeView.setContent {
            // Recomposes whenever a load or theme update emits new state. The first access to
            // viewModel, here or in setDocument, fetches or creates it through viewModelLazy.
            val state by viewModel.stateFlow.collectAsState()

            // Keyed on this view, so recompositions reuse one callback instance instead of handing
            // the list a new lambda each time.
            val onFileClick = remember(this) {
                { file: EmbeddedFile ->
                    onItemTappedListener.onItemTapped(this, file)
                }
            }

            EmbeddedFilesComposable(
                state = state,
                onFileClick = onFileClick,
                modifier = Modifier.fillMaxSize(),
            )
        }

        addView(composeView)
    }

    override fun getTabButtonId(): Int {
        return R.id.pspdf__menu_pdf_outline_embedded_documents
    }

    override fun getTitle(): String {
        return ResourceStringUtils.getString(context, R.string.pspdf__embedded)
    }

    override fun setDocument(document: DocumentModel?, configuration: PdfConfiguration?) {
        // File annotations are always included. A null document passes a null provider, which sets
        // the list to null rather than empty.
        viewModel.loadEmbeddedFiles(document?.embeddedFilesProvider, true)
    }

    override fun applyThemeConfiguration(theme: OutlineViewStyle?) {
        viewModel.updateThemeConfiguration(theme)
    }

    private fun createViewModelFactory() =
        EmbeddedFilesViewModel.factory
}
