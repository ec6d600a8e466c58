/*
 * Wires the two create-text-block floating buttons of a PdfFragment to content editing, where each
 * button adds a text block on the first or last visible page. A content-editing mode listener
 * shows or hides the buttons' container, and page changes rearrange the buttons for single or
 * multipage display. The mode listener needs the document view, so it is tried at construction and
 * again when a document loads. dispose removes both listeners.
 */
package com.pspdfkit.internal.ui.contentediting

import android.view.View
import android.widget.FrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.views.document.DocumentView
import com.pspdfkit.listeners.DocumentListener
import com.pspdfkit.ui.PSPDFKitViews
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.special_mode.controller.ContentEditingController
import com.pspdfkit.ui.special_mode.manager.ContentEditingManager

class ContentEditingButtons(
    private val fragment: PdfFragment,
    private val views: PSPDFKitViews,
    private val configuration: PdfConfiguration,
) : DocumentListener {
    /**
     * Kept so the mode listener is registered at most once and can be removed in dispose; it stays
     * null until a document view exists.
     */
    private var contentEditingListener: ContentEditingManager.OnContentEditingModeChangeListener? = null

    /**
     * Button binding needs only the views, while listener registration silently returns if the
     * document view is not ready, and onDocumentLoaded retries it.
     */
    init {
        bindPageButtons()
        registerEditingListener()
        registerDocumentListener()
    }

    private fun bindPageButtons() {
        bindButton(getMainPageCreateButton(), ::firstPageIndex)
        bindButton(getSecondPageCreateButton(), ::lastPageIndex)
    }

    private fun getMainPageCreateButton(): FloatingActionButton? {
        return views.mainPageCreateTextBlockButton
    }

    private fun getSecondPageCreateButton(): FloatingActionButton? {
        return views.secondPageCreateTextBlockButton
    }

    private fun getDocumentView(): DocumentView? {
        return fragment.internal.getViewCoordinator().getDocumentView()
    }

    /**
     * With visible pages [4, 5] the main button targets page 4 and the second button page 5; with
     * [4] both target page 4.
     */
    private fun firstPageIndex(pageIndices: List<Int>): Int {
        return pageIndices.first()
    }

    private fun lastPageIndex(pageIndices: List<Int>): Int {
        return pageIndices.last()
    }

    private fun bindButton(
        button: FloatingActionButton?,
        choosePageIndex: (pageIndices: List<Int>) -> Int
    ) {
        button?.setOnClickListener { view ->
            onCreateButtonClicked(choosePageIndex, view)
        }
    }

    private fun onCreateButtonClicked(chooser: (pageIndices: List<Int>) -> Int, view: View) {
        // Visible pages are read at click time, so the target follows scrolling; a null view or an
        // empty list does nothing, which also keeps first() and last() from throwing.
        var visiblePages: List<Int>? = getDocumentView()?.getVisiblePages()
        if (!visiblePages.isNullOrEmpty()) {
            val pageIndex = chooser(visiblePages)
            // Negative indices never reach the content editing handler.
            if (pageIndex >= 0) {
                getDocumentView()?.getContentEditingHandler()?.createTextBlock(pageIndex)
            }
        }
    }

    /**
     * Multipage mode toggles the visibility of the second button's parent and moves the first
     * button through its FrameLayout gravity; without a second button nothing changes.
     */
    private fun updateButtonLayout(inMultipageMode: Boolean) {
        val secondButton = getSecondPageCreateButton() ?: return
        val floatingActionButtonContainer: View? = getButtonContainer()
        if (floatingActionButtonContainer != null) {
            floatingActionButtonContainer.visibility = if (inMultipageMode) 0 else 8
        }
        val firstPageButton = getMainPageCreateButton() ?: return
        val layoutParams = firstPageButton.layoutParams
        val frameLayoutParams = layoutParams as? FrameLayout.LayoutParams
        if (frameLayoutParams != null) {
            frameLayoutParams.gravity = if (inMultipageMode) 8388611 else 8388613
            firstPageButton.layoutParams = frameLayoutParams
        }
    }

    private fun getButtonContainer(): View? {
        val parent = getSecondPageCreateButton()?.parent
        return parent as? View
    }

    private fun registerEditingListener() {
        if (contentEditingListener != null) {
            return
        }
        val documentView = getDocumentView() ?: return
        val listener = object : ContentEditingManager.OnContentEditingModeChangeListener {
            override fun onEnterContentEditingMode(controller: ContentEditingController) {
                updateVisibilityForPages()
                views.createTextBlockButtonsContainer?.visibility = View.VISIBLE
            }

            override fun onExitContentEditingMode(controller: ContentEditingController) {
                views.createTextBlockButtonsContainer?.visibility = View.INVISIBLE
            }
        }
        documentView.getContentEditingManager().addOnContentEditingModeChangeListener(
            listener
        )
        contentEditingListener = listener
    }

    private fun registerDocumentListener() {
        fragment.addDocumentListener(this)
    }

    private fun updateVisibilityForPages() {
        // More than one visible page counts as multipage, so a two-page spread gives size 2 and
        // true.
        val visiblePages: List<Int> = getDocumentView()?.getVisiblePages() ?: return
        updateButtonLayout(visiblePages.size > 1)
    }

    fun dispose() {
        fragment.removeDocumentListener(this)
        contentEditingListener?.let { listener ->
            getDocumentView()?.getContentEditingManager()?.removeOnContentEditingModeChangeListener(listener)
        }
    }

    override fun onDocumentLoaded(document: PdfDocument) {
        registerEditingListener()
    }

    override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
        // A non-negative sibling index for the new page counts as multipage display; this path
        // asks the fragment rather than the visible pages.
        updateButtonLayout(fragment.getSiblingPageIndex(pageIndex) >= 0)
    }
}
