/*
 * An outline tab that shows a Compose document-info screen and is backed by a
 * DocumentInfoViewModel scoped to the hosting activity. The view model is built lazily through the
 * activity's ViewModelStore with the factory from the companion object. Mode-change and save
 * listeners are kept in local collections and passed to the view model when added. They are passed
 * again on every non-null updateDocument, before the document loads. The Compose content collects
 * the view model's state, and every screen action toggles editing mode.
 */
package com.pspdfkit.internal.views.outline

import android.content.Context
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.annotation.UiThread
import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.pspdfkit.R
import com.pspdfkit.compose.theme.uiColors
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.internal.configuration.theming.OutlineViewStyle
import com.pspdfkit.internal.documentinfo.DocumentInfoState
import com.pspdfkit.internal.documentinfo.DocumentInfoViewModel
import com.pspdfkit.internal.model.DocumentModel
import com.pspdfkit.internal.ui.composables.ComposeViewUtil
import com.pspdfkit.internal.ui.documentinfo.DocumentInfoTab
import com.pspdfkit.internal.utilities.ColorAttributes
import com.pspdfkit.internal.utilities.ListenerCollection
import com.pspdfkit.internal.utilities.ResourceStringUtils
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewModeChangeListener
import com.pspdfkit.ui.documentinfo.OnDocumentInfoViewSaveListener
import documentinfoui.DocumentInfoScreen
import uitheme.WithUiTheme

internal class DocumentInfoListView(
    context: Context,
) : OutlineTabView<DocumentInfoTab>(context) {

    /**
     * Using the activity's store lets the view model outlive this view, and the same instance is
     * returned for other requests for this class in that activity.
     */
    private class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
        override operator fun invoke(): ViewModelStore {
            return activity.viewModelStore
        }
    }

    /**
     * With a null producer the activity's default extras are used; this class always passes null.
     */
    private class CreationExtrasGetter(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
        override operator fun invoke(): CreationExtras {
            return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }
    }

    /**
     * The cast requires the context to be a ComponentActivity and throws ClassCastException
     * otherwise. Nothing is created until viewModel is first read.
     */
    private val viewModelDelegate: kotlin.Lazy<DocumentInfoViewModel> = (context as ComponentActivity).let { activity ->
        ViewModelLazy(
            viewModelClass = DocumentInfoViewModel::class,
            storeProducer = ViewModelStoreGetter(activity),
            factoryProducer = { createViewModelFactory() },
            extrasProducer = CreationExtrasGetter(null, activity),
        )
    }

    private val viewModel: DocumentInfoViewModel
        get() = viewModelDelegate.value

    /**
     * Kept locally so that updateDocument can register them again with the view model.
     */
    private val viewModeChangeListeners: ListenerCollection<OnDocumentInfoViewModeChangeListener> = ListenerCollection()

    private val viewSaveListeners: ListenerCollection<OnDocumentInfoViewSaveListener> = ListenerCollection()

    init {
        // The Compose view is themed with the style from pspdf__outlineViewStyle, or
        // PSPDFKit_OutlineView when that attribute is unset. It fills the width and wraps its
        // height.
        addView(
            ComposeViewUtil.createComposeView(
                themedContext = ContextThemeWrapper(
                    context,
                    ColorAttributes.getStyleResource(
                        context,
                        R.attr.pspdf__outlineViewStyle,
                        R.style.PSPDFKit_OutlineView,
                    ),
                ),
                content = {
                    WithUiTheme(uiColors = uiColors) {
                        // This runs only when the view composes, so the first read of viewModel
                        // may happen here or earlier, in an update or listener call.
                        DocumentInfoContent(this@DocumentInfoListView, context).renderContent()
                    }
                },
            ),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
    }

    override fun getTabButtonId(): Int = R.id.pspdf__menu_pdf_outline_view_document_info

    override fun getTitle(): String = ResourceStringUtils.getString(context, R.string.pspdf__document_info)

    @UiThread
    override fun updateDocument(document: DocumentModel?, configuration: PdfConfiguration?) {
        // Listeners are registered before loadDocument so that they are in place for anything the
        // view model reports while loading.
        if (document != null) {
            // Registers the stored listeners with the view model before loading the document.
            viewModeChangeListeners.forEach {
                viewModel.addOnModeChangeListener(it)
            }
            viewSaveListeners.forEach {
                viewModel.addOnSaveListener(it)
            }
            viewModel.loadDocument(context, document)
        } else {
            // A null document only resets the view model's state. The locally stored listeners
            // stay and are registered again on the next non-null update.
            viewModel.resetState()
        }
    }

    override fun applyThemeConfiguration(themeConfiguration: OutlineViewStyle) {
        viewModel.applyThemeConfiguration(themeConfiguration)
    }

    /**
     * The listener is stored and forwarded at once. Reading viewModel here creates the view model
     * if it does not exist yet.
     */
    fun addViewModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        viewModeChangeListeners.add(listener)
        viewModel.addOnModeChangeListener(listener)
    }

    fun removeViewModeChangeListener(listener: OnDocumentInfoViewModeChangeListener) {
        // The listener is removed from both places so that a later updateDocument does not
        // register it again.
        viewModeChangeListeners.remove(listener)
        viewModel.removeOnModeChangeListener(listener)
    }

    fun addViewSaveListener(listener: OnDocumentInfoViewSaveListener) {
        viewSaveListeners.add(listener)
        viewModel.addOnSaveListener(listener)
    }

    fun removeViewSaveListener(listener: OnDocumentInfoViewSaveListener) {
        viewSaveListeners.remove(listener)
        viewModel.removeOnSaveListener(listener)
    }

    /**
     * Connects the composable screen to the view model through the companion accessor, because
     * viewModel is private to the outer class.
     */
    private class DocumentInfoContent(
        private val view: DocumentInfoListView,
        private val context: Context,
    ) {

        /**
         * Switches the view model's editing mode. It is used as the screen's action callback for
         * every action.
         */
        private fun loadDocumentInfo(view: DocumentInfoListView, context: Context) {
            viewModelOf(view).toggleEditingMode(context)
        }

        private fun unwrapDocumentInfo(state: State<DocumentInfoState>) = state.value

        @Composable
        fun renderContent() {
            // collectAsState recomposes the screen each time viewState emits a new
            // DocumentInfoState.
            val state = viewModelOf(view).viewState.collectAsState()
            DocumentInfoScreen(
                modifier = Modifier.fillMaxSize(),
                documentInfo = unwrapDocumentInfo(state),
                actionListener = { loadDocumentInfo(view, context) },
            )
        }
    }

    private companion object {
        /**
         * This gives the nested content class access to the outer view's private lazily created
         * view model.
         */
        fun viewModelOf(view: DocumentInfoListView): DocumentInfoViewModel = view.viewModel

        fun createViewModelFactory(): ViewModelProvider.Factory = DocumentInfoViewModel.factory
    }
}
